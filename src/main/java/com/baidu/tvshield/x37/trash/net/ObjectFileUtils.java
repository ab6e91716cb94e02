package com.baidu.tvshield.x37.trash.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * File layout: a 4-byte length header from ByteUtils.intToBytes, then the serialized object
 * stream.
 */
public class ObjectFileUtils {

    public static class ObjectFileWriter{

        public File file;
        public ByteArrayOutputStream buffer;
        public ObjectOutputStream objectStream;

        public ObjectFileWriter(File file, ByteArrayOutputStream buffer){
            this.file = file;
            this.buffer = buffer;
        }

        /**
         * Must be called before commit, because commit uses objectStream and throws
         * NullPointerException without it.
         */
        public ObjectOutputStream getObjectOutputStream() throws IOException {
            objectStream = new ObjectOutputStream(buffer);
            return objectStream;
        }

        // write content to file
        public void commit() throws IOException {
            // The file is overwritten. The buffer is closed afterwards, so each writer commits
            // only once.
            FileOutputStream fos = null;
            try {
                // Flushing first moves data still held inside ObjectOutputStream into the buffer.
                // Otherwise the length header would undercount.
                objectStream.flush();
                int length = buffer.size();
                fos = new FileOutputStream(file);
                // write data length to file
                fos.write(ByteUtils.intToBytes(length));
                // write content data to file
                fos.write(buffer.toByteArray());
                fos.flush();
            } finally {
                IoUtils.closeQuietly(fos);
                IoUtils.closeQuietly(buffer);
            }
        }
    }

    /**
     * Creates an ObjectFileWriter that buffers objects in memory for the given file.
     */
    public static ObjectFileWriter openWriter(File file) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        return new ObjectFileWriter(file, buffer);
    }

    /**
     * The header must equal the bytes remaining and must not be zero, otherwise IOException is
     * thrown. The whole payload is read into memory and the file is closed before returning. The
     * stream header is parsed when the ObjectInputStream is built, so a corrupt payload fails
     * here. The files sit on shared storage, so only the project's own classes and the lists and
     * tables that hold them are read back; any other class fails with InvalidClassException.
     */
    public static ObjectInputStream openReader(File file) throws IOException {
        if(!file.exists()){
            throw new IOException("file not exists:" + file.getName());
        }
        FileInputStream fis = null;
        ObjectInputStream objectInputStream;
        try {
            fis = new FileInputStream(file);
            byte[] lengthBytes = new byte[4];
            fis.read(lengthBytes, 0, lengthBytes.length);
            int readLength = ByteUtils.bytesToInt(lengthBytes);
            int fileLength = fis.available();
            if(fileLength != readLength || fileLength == 0){
                throw new IOException("malformed file:" + file.getName());
            }
            byte[] data = new byte[fileLength];
            byte[] buffer = new byte[4096];
            int offset = 0;
            int count;
            while ((count = fis.read(buffer)) != -1) {
                System.arraycopy(buffer, 0, data, offset, count);
                offset += count;
            }
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(data)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.startsWith("com.baidu.tvshield.") && !name.equals("java.util.ArrayList")
                            && !name.equals("java.util.Hashtable")
                            && !name.equals("java.util.concurrent.CopyOnWriteArrayList")) {
                        throw new InvalidClassException(name, "not a cache class");
                    }
                    return super.resolveClass(desc);
                }
            };
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return objectInputStream;
    }
}
