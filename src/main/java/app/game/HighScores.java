/*
 * Keeps a local top-ten table and a global top-four table of names and scores, stored in one
 * record store and exchanged with an HTTP high-score service. registerNick and sendAlias build
 * URLs carrying hex-encoded text, and fetch stores the reply in the shared response buffer.
 * parseRank decodes that buffer into a rank and the global table, and getScoreboard formats both
 * tables. submitScore updates only the local table; saveScores and loadScores persist both tables.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HighScores {

    private static final String appId = "YOUR_APP_ID";
    private static final int recordSize = 234;
    private StringBuffer response = null;
    private int result = -1;
    private String alias;
    private String rankText = null;
    private String mcc = System.getProperty("com.siemens.MCC");
    private String mnc = System.getProperty("com.siemens.MNC");
    private String imei = System.getProperty("com.siemens.IMEI").trim();
    private GameCanvas2 owner = null;
    private static final int localSlots = 10;
    private static final int globalSlots = 4;

    private String[] localNames;
    private String[] globalNames;
    private int[] localScores;
    private int[] globalScores;

    public HighScores(GameCanvas2 owner) {
        this.owner = owner;
        localNames = new String[localSlots];
        globalNames = new String[globalSlots];
        localScores = new int[localSlots];
        globalScores = new int[globalSlots];
        for(int i = 0; i < localSlots; i++) {
            localNames[i] = "";
            localScores[i] = 0;
        }
        for(int i = 0; i < globalSlots; i++) {
            globalNames[i] = "";
            globalScores[i] = 0;
        }
        loadScores();
    }

    /**
     * Each character becomes "00" followed by its uppercase hex code, so 'A' (65) becomes "0041".
     */
    private String toHex(String str) {
        String out = "";
        for(int i = 0; i < str.length(); i++)
            out += "00" + Integer.toString(str.charAt(i), 16).toUpperCase();
        return out;
    }

    /**
     * Reads the text in groups of four hex digits and uses only the last two of each group, so
     * "0041" gives 'A'. Zero groups are dropped, which turns zero padding into an empty string.
     */
    private String fromHex(String str) {
        String out = "";
        for(int i = 0; i < str.length()/4; i++) {
            if(Integer.parseInt(str.substring(i*4+2, (i+1)*4), 16) != 0)
                out += (char) Integer.parseInt(str.substring(i*4+2, (i+1)*4), 16);
        }
        return out;
    }

    /**
     * Each value is written as at least two lowercase hex digits, so 10 becomes "0a" and 255
     * becomes "ff".
     */
    private String bytesToHex(int[] bytes) {
        String out = "";
        for(int i = 0; i < bytes.length; i++) {
            if(bytes[i] < 16) out += "0";
            out += Integer.toString(bytes[i], 16);
        }
        return out;
    }

    private String buildUserUrl(String alias) {
        return "http://communication-market.siemens.de/hs/user.asp?imei=" + 
                imei + "&" +
                "nick=" + toHex(alias) + "&" +
                "appid=" + appId + "&" +
                "mcc=" + mcc + "&" +
                "mnc=" + mnc;
    }

    /**
     * Returns the alias, or the alternative the server offered, when the reply is recognised. It
     * returns null when the reply is not recognised, the request fails or it is cancelled. result
     * is 1 for an alternative, 0 for success or an existing nick, and -1 otherwise.
     */
    public String registerNick(String alias) {
        result = -1;
        // Clearing response first means a cancelled fetch leaves it null, so the later toString
        // throws and the method returns null.
        response = null;
        
        try {
            System.out.println(buildUserUrl(alias));
            fetch(buildUserUrl(alias));
            String str = response.toString();
            System.out.println(str);
            if(str != null) {
                if(str.indexOf("alternative nick")!=-1) {
                    int p = str.indexOf(':');
                    if(p!=-1) {
                        // The text after the first colon is the server's hex-encoded suggestion,
                        // and it replaces the requested alias.
                        alias = fromHex(str.substring(p+1));
                        System.out.println(alias);
                    }
                    result = 1;
                } else if(str.indexOf("registration successful")!=-1 ||
                          str.indexOf("exists")!=-1)
                    result = 0;
            }
        } catch(Exception e) { }
        
        return (result != -1 ? alias : null);
    }

    private String buildHsUrl(String alias, int[] scores) {
        return "http://communication-market.siemens.de/hs/hs.asp?imei=" +
                imei + "&" +
                "nick=" + toHex(alias) + "&" +
                "appid=" + appId + "&" +
                "hs=" + bytesToHex(scores);
    }

    /**
     * The request stops early between steps whenever the owner's sendCancelled flag is set, and
     * response then keeps its earlier value. Streams are closed in finally on every path.
     */
    private void fetch(String url) throws Exception {
        HttpConnection http = null;
        InputStream is = null;
        
        try {
            if(owner.sendCancelled) return;
            http = (HttpConnection)Connector.open(url);
            if(owner.sendCancelled) return;
            is = http.openInputStream();
            owner.repaintNow();
            if(owner.sendCancelled) return;
            http.getType();
            int len = (int) http.getLength();
            System.out.println("Len = " + len);
            // With a known length the whole body is read at once. With an unknown length the body
            // is read to its end, but only the first recordSize characters are kept.
            if(len > 0) {
                byte[] data = new byte[len];
                new DataInputStream(is).readFully(data);
                response = new StringBuffer(new String(data));
            } else {
                response = new StringBuffer();
                int chr = 0;
                if(!owner.sendCancelled)
                    while((chr = is.read()) != -1) {
                        if(response.length() < recordSize)
                            response.append((char) chr);
                    }
            }
        } finally {
            if(is != null) is.close();
            if(http != null) http.close();
        }
    }

    /**
     * A name already in the table is raised only when the new score is higher, then moved up past
     * entries with lower or equal scores. A new name is inserted from the bottom up. Example: with
     * scores 50, 30, 0… and a submitted 40, each slot holding less than 40 shifts down one place.
     * The loop stops at 50, and 40 goes into slot 1. The last entry falls off the table.
     */
    public void submitScore(String name, int score) {
        int i;
        for(i = 0; i < localSlots; i++)
            if(localNames[i].equals(name)) {
                if(localScores[i] < score) {
                    localScores[i] = score;
                    while(i > 0) {
                        if(localScores[i-1] <= localScores[i]) {
                            String tempName = localNames[i];
                            localNames[i] = localNames[i-1];
                            localNames[i-1] = tempName;
                            int tempScore = localScores[i];
                            localScores[i] = localScores[i-1];
                            localScores[i-1] = tempScore;
                        } else break;
                        i--;
                    }
                }
                return;
            }
        i = localSlots;
        while(i > 0) {
            if(localScores[i-1] < score) {
                if(i < localSlots) {
                    localScores[i] = localScores[i-1];
                    localNames[i] = localNames[i-1];
                }
            } else break;
            i--;
        }
        // If i is still localSlots, the score did not beat the lowest entry and nothing is stored.
        if(i != localSlots) {
            localScores[i] = score;
            localNames[i] = name;
        }
    }

    /**
     * Splits the score into four big-endian bytes and XORs each with a fixed constant before
     * hex-encoding it into the URL. A null alias sends nothing.
     */
    public void sendAlias(String alias, int score) throws Exception {
        if(alias == null) return;
        int[] buf = new int[4];
        buf[0] = (score>>24);
        buf[1] = (score>>16)&255;
        buf[2] = (score>>8)&255;
        buf[3] = (score)&255;
        buf[0] ^= 0xA9;
        buf[1] ^= 0x43;
        buf[2] ^= 0x57;
        buf[3] ^= 0xFB;
        String finalUrl = buildHsUrl(alias, buf);
        System.out.println("alias = " + alias + " ; " + finalUrl);
        fetch(finalUrl);
    }

    /**
     * A full reply is 234 characters: 2 characters, then 8 hex digits of rank, then four
     * 56-character entries. Each entry has 48 hex digits of name (12 characters) and 8 hex digits
     * of score.
     */
    public void parseRank() {
        if(response == null) return;
        String data = response.toString();
        System.out.println(data);
        rankText = null;
        
        // Replies with 1, 2 or 3 entries are padded to 234 characters. For 66 characters, i runs
        // from 10 to 177, inserting 168 zeros after the header. The missing entries then decode to
        // empty names with score 0.
        if(data.length() == 66 ||
           data.length() == 122 ||
           data.length() == 178) {
            // pad short responses with zeros after the 10-character header
            StringBuffer temp = new StringBuffer();
            temp.append(data.substring(0,10));
            { for(int i = 10; i < 244 - data.length(); i++) {
                temp.append("0");
            }}
            temp.append(data.substring(10, data.length()));
            data = null;
            data = new String(temp);
            temp = null;
        }
        
        // Replies of any other length leave rankText null and the global table unchanged.
        if(data.length() == recordSize) {
            rankText = String.valueOf(Integer.parseInt(data.substring(2,10), 16));
            for(int i = 0; i < globalSlots; i++) {
                globalNames[i] = fromHex(data.substring(10+i*56,10+i*56+48));
                globalScores[i] = Integer.parseInt(data.substring(58+i*56,58+i*56+8), 16);
            }
        }
    }

    /**
     * Reads only the first record, in the order saveScores writes it: name (UTF) and score (int)
     * for each local slot, then for each global slot. Any error leaves the current values
     * unchanged.
     */
    public void loadScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore(GameCanvas2.saveFileName + "_score", true);
            if(rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                byte[] b = re.nextRecord();
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bis);
                for(int i = 0; i < localSlots; i++) {
                    localNames[i] = dis.readUTF();
                    localScores[i] = dis.readInt();
                }
                for(int i = 0; i < globalSlots; i++) {
                    globalNames[i] = dis.readUTF();
                    globalScores[i] = dis.readInt();
                }

                b = null;
                dis = null;
                bis = null;
                re = null;
            }
            rs.closeRecordStore();
            rs = null;
        } catch(Exception e) { }
    }
    
    /**
     * The store is deleted first so the new record is the only one, which keeps loadScores reading
     * the current data.
     */
    public void saveScores() {
        try {
            RecordStore.deleteRecordStore(GameCanvas2.saveFileName + "_score");
        } catch(Exception e) { }
        try {
            RecordStore rs = RecordStore.openRecordStore(GameCanvas2.saveFileName + "_score", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
            DataOutputStream dos = new DataOutputStream(bos);
            for(int i = 0; i < localSlots; i++) {
                dos.writeUTF(localNames[i]);
                dos.writeInt(localScores[i]);
            }
            for(int i = 0; i < globalSlots; i++) {
                dos.writeUTF(globalNames[i]);
                dos.writeInt(globalScores[i]);
            }
            byte[] b = bos.toByteArray();
            rs.addRecord(b, 0, b.length);
            rs.closeRecordStore();
            rs = null;
            dos = null;
            bos = null;
            b = null;
        } catch(Exception e) { }
    }

    public String getScoreboard() {
        String out = "";
        int n;

        // The rank is shown only once, because it is cleared after being formatted.
        if(rankText != null) {
            out += "Your rank:\n" + rankText + "\n";
            rankText = null;
        }

        n = 0;
        out += "Global scores:\n";
        // Zero scores count as empty slots and are skipped, and numbering counts only the entries
        // printed.
        for(int i = 0; i < globalSlots; i++) {
            if(globalScores[i] != 0) {
                n++;
                out += " " + Integer.toString(n) + ". " + globalNames[i] + " - " +
                        globalScores[i] + "\n";
            }
        }
        if(n == 0) out += " No highscores yet\n";
 
        n = 0;
        out += "Local scores:\n";
        for(int i = 0; i < localSlots; i++) {
            if(localScores[i] != 0) {
                n++;
                out += " " + Integer.toString(n) + ". " + localNames[i] + " - " 
                        + localScores[i] +"\n";
            }
        }
        if(n == 0) out += " No highscores yet\n";
        
        return out;
    }

}
