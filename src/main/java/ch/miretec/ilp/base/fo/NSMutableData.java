package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

/**
 * Data encapsulation class similar to the NSData class on iOS
 */
public class NSMutableData {

    /**
     * Class-level logger
     */
    private static ILogger logger = ILPLogManager.getLogger(NSMutableData.class);

    /** The data buffer, initially 10k big. */
    private byte[] data = new byte[10000];

    /** The length. */
    private int count;

    /**
     * Default constructor.
     */
    public NSMutableData() {
        // nothing to intialize here
    }

    /**
     * Constructor which takes some data from an InputStream.
     * 
     * @param inputStream
     *            the input stream, not null.
     * @throws IOException Signals, that an I/O exception has occurred.
     */
    public NSMutableData(final InputStream inputStream) throws IOException {
        readData(inputStream);
    }

    /**
     * Constructor which takes a String.
     * 
     * @param value
     *            the value
     */
    public NSMutableData(final String value) {
        setData(value.getBytes());
    }

    /**
     * Factory method that returns an NSMutableData instance with a specified byte array.
     * 
     * @param bytes
     *            The byte array to attach
     * @return the NSMutableData instance
     */
    public static NSMutableData dataWithBytes(final byte[] bytes) {
        NSMutableData data = new NSMutableData();
        data.setData(bytes);
        return data;
    }

    /**
     * Factory method that returns an NSMutableData instance from a java stream.
     * 
     * @param dataStream
     *            The stream whose bytes to attach
     * @return the NSMutableData instance
     */
    public static NSMutableData dataFromStream(final ByteArrayOutputStream dataStream) {
        NSMutableData data = new NSMutableData();
        data.setData(dataStream.toByteArray());
        return data;
    }

    /**
     * Returns the length of the data in bytes.
     * 
     * @return the byteCount
     */
    public int byteCount() {
        return count;
    }

    /**
     * Returns the byte from the buffer at position index.
     * 
     * @param index
     *            the index
     * @return the byte
     */
    public int getByte(final int index) {
        return getData()[index];
    }

    /**
     * Appends a byte to the buffer.
     * 
     * @param b
     *            the byte to append
     */
    public void appendByte(final int b) {
        // more data being appended than it fits in buffer
        // create new buffer and move old contents (has double the size)
        if (count >= getData().length - 1) {
            byte[] oldData = getData();
            byte[] newData = new byte[Math.max(1, oldData.length * 2)];
            System.arraycopy(oldData, 0, newData, 0, oldData.length);
            data = newData;
        }
        data[count++] = (byte) b;
    }

    /**
     * Appends an NSMutableData instance to this instance.
     * 
     * @param moreData
     *            the other data
     */
    public void appendData(final NSMutableData moreData) {

        // if existing data is empty, simply take
        // the new data's data array
        if (getData().length == 0) {
            setData(moreData.getData());
            count = moreData.count;
        } else {
            for (int i = 0; i < moreData.count; i++) {
                appendByte(moreData.getByte(i));
            }
        }
    }

    /**
     * Reads all data from the stream and closes it.
     * 
     * @param inputStream
     *            the input stream
     * @throws IOException Signals, that an I/O exception has occurred.
     */
    private void readData(final InputStream inputStream) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size = 0;

        try {
            while (size != -1) {
                if ((size = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, size);
                }
            }

            bos.close();
            setData(bos.toByteArray());
        } finally {
            inputStream.close();
        }
    }

    /**
     * Returns this data instance as an InputStream instance.
     * 
     * @return the InputStream instance
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(getData(), 0, count);
    }

    /**
     * Override string conversion.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        try {
            return new String(getData(), 0, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Compatible fallback
            return new String(getData(), 0, count);
        }
    }

    /**
     * Data with contents of file.
     * 
     * @param file
     *            the file
     * @return the NS mutable data
     * @throws IOException Signals, that an I/O exception has occurred.
     */
    public static NSMutableData dataWithContentsOfFile(final File file) throws IOException {
        return dataWithContentsOfFile(file.getAbsolutePath());
    }

    /**
     * Reads contents of a file from the filesystem.
     * 
     * @param filename
     *            the filename to read from
     * @return the content of the file, null if the file could not be found
     * @throws IOException If the file could not be read
     */
    public static NSMutableData dataWithContentsOfFile(final String filename) throws IOException {

        // If the filename targets a resource nested in a jar
        if (filename.contains(".jar!")) {
            int start = filename.indexOf(".jar!") + ".jar!".length();
            InputStream resourceStream = NSMutableData.class.getResourceAsStream(filename.substring(start));
            if (resourceStream == null) {
                return null;
            }
            return new NSMutableData(resourceStream);
        } else {
            try {
                return new NSMutableData(new FileInputStream(new File(filename)));
            } catch (FileNotFoundException main) {
                String decodedFilename = StringHelper.decodeFromPercentEscapeString(filename);
                try {
                    // Handle case where the file is in a URL-escaped format
                    return new NSMutableData(new FileInputStream(new File(decodedFilename)));
                } catch (FileNotFoundException e) {
                    logger.error("Could not find file " + StringHelper.removeURLParams(filename) + " to load: "
                            + StringHelper.removeURLParams(main.getLocalizedMessage()));
                    return null;
                }
            }
        }
    }

    /**
     * Data from url.
     * 
     * @param url
     *            the url
     * @return the NS mutable data, null if nothing was found at the url
     * @throws IOException Signals, that an I/O exception has occurred.
     */
    public static NSMutableData dataWithContentsOfURL(final URL url) throws IOException {
        try {
            return new NSMutableData(url.openStream());
        } catch (FileNotFoundException main) {
            logger.error("Could not find file " + StringHelper.removeURLParams(url.toString()) + " to load: "
                    + StringHelper.removeURLParams(main.getLocalizedMessage()));
            return null;
        }
    }

    /**
     * Returns the data.
     * 
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Sets the data.
     * 
     * @param data
     *            the new data
     */
    public void setData(final byte[] data) {
        this.data = data;
        this.count = data.length;
    }

    /**
     * Sets the number of bytes in this data instance explicitly. Use with caution!
     * 
     * @param length
     *            the new length
     */
    public void setLength(final int length) {
        this.count = length;
    }

    /**
     * Write the current data instance to a file.
     * 
     * @param filename
     *            the file to write to
     * @param atomically
     *            ignored
     * @return true if the data was written
     */
    public boolean writeToFile_atomically(final String filename, @SuppressWarnings("unused") final boolean atomically) {
        try {
            FileHelper.writeFile(new File(filename), this);
            return true;
        } catch (IOException e) {
            logger.error("Error writing data to: " + StringHelper.removeURLParams(filename), e);
            return false;
        }
    }

    public static NSMutableData data() {
        return new NSMutableData();
    }

    public static NSMutableData dataUsingEncoding(final String flattenedAttString, @SuppressWarnings("unused") final String encoding) {
        NSMutableData data = NSMutableData.data();
        data.setData(flattenedAttString.getBytes());
        return data;
    }
}
