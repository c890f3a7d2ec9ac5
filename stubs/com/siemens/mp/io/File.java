// Stand-in for the Siemens handset's file system: each file is kept in a folder of this machine
// (the system property com.siemens.mp.io.dir, by default ~/.microemulator/siemens-files), so it outlives a restart.
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
    private static final Hashtable files = new Hashtable();
    private static int nextHandle = 1;

    private static java.io.File path(String name) {
        String folder = System.getProperty("com.siemens.mp.io.dir");
        java.io.File dir = new java.io.File(folder != null ? folder : System.getProperty("user.home") + "/.microemulator/siemens-files");
        dir.mkdirs();
        return new java.io.File(dir, name);
    }

    private static RandomAccessFile file(int handle) throws IOException {
        RandomAccessFile file = (RandomAccessFile) files.get(new Integer(handle));
        if (file == null) throw new IOException("file not open");
        return file;
    }

    public int open(String name) throws IOException {
        files.put(new Integer(nextHandle), new RandomAccessFile(path(name), "rw"));
        return nextHandle++;
    }

    /** Reads what the file holds from the current position, at most len bytes into buf at offset. */
    public int read(int handle, byte[] buf, int offset, int len) throws IOException {
        int count = file(handle).read(buf, offset, len);
        return count < 0 ? 0 : count;
    }

    public int write(int handle, byte[] buf, int offset, int len) throws IOException {
        file(handle).write(buf, offset, len);
        return len;
    }

    public int close(int handle) throws IOException {
        file(handle).close();
        files.remove(new Integer(handle));
        return 0;
    }

    public static int delete(String name) throws IOException {
        if (!path(name).delete()) throw new IOException("cannot delete " + name);
        return 0;
    }
}
