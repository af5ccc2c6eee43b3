package persistentqueue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UTFDataFormatException;
import java.nio.channels.Channels;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * FIFO queue which uses file system to store entries.
 * Affords having large queues in persistence without too much memory consumption.
 * Entries must be serializable.
 */
public class PersistentQueue<E extends Serializable> implements AutoCloseable {

	static Logger logger = Logger.getLogger(PersistentQueue.class);

	static final int FILE_INDEX_LENGTH = 10;
	static final long MAX_INDEX = 9999999999L;
	/**
	 * The index is zero-padded to FILE_INDEX_LENGTH digits, so queue "q" with index 42 becomes
	 * "q.0000000042".
	 */
	static final String FILE_NAME_FORMAT = "%s.%0" + FILE_INDEX_LENGTH + "d";
	static final String READ = ".read";
	static final String WRITE = ".write";
	static final String GZIP = ".gz";

	RandomAccessFile writePointer;
	RandomAccessFile readPointer;
	volatile FileHandler write, read;
	volatile E cache;
	final long fileSizeLimit;
	final String queueName;
	final File folder;

	public PersistentQueue(File folder, String queueName, int maxBufferFileSizeKB) throws IOException {
		// The product is computed in long, so limits of 2 GiB and more do not overflow; for
		// example, 3072 KB gives 3,145,728 bytes.
		this.fileSizeLimit = maxBufferFileSizeKB * 1024L;
		this.queueName = queueName; this.folder = folder;
		initialize(folder, queueName);
	}

	void initialize(File folder, String queueName) throws IOException {
		if(!folder.exists() && !folder.mkdirs())
			throw new FileNotFoundException(folder.getAbsolutePath());
		readPointer = createPointer(folder, queueName, READ);
		writePointer = createPointer(folder, queueName, WRITE);

		if(!loadExistingQueue(folder, queueName)) {
			File queueFile = new File(folder, fileName(queueName, 0));
			createQueue(queueFile, queueFile);
		}
	}

	private static RandomAccessFile createPointer(File folder, String queueName, String extension) throws FileNotFoundException {
		return new RandomAccessFile(new File(folder, queueName+extension), "rw");
	}

	/**
	 * @return <code>true</code> if queue is empty.
	 */
	public synchronized boolean isEmpty() {
		try {
			// && binds tighter than ||. The queue is empty when no entry is cached by peek and the
			// reader has caught up inside the same file, or the reader's index is past the writer's.
			return cache == null && (sameFileIO() && read.getFilePointer() >= write.getFilePointer() || read.index() > write.index());
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			// An I/O error makes the queue report empty, which ends the loop in remove.
			return true;
		}
	}

	/**
	 * Release file pointers.
	 */
	@Override
	public synchronized void close() {
		IOUtils.closeQuietly(read);
		IOUtils.closeQuietly(readPointer);
		IOUtils.closeQuietly(write);
		IOUtils.closeQuietly(writePointer);
	}

	/**
	 * Remove all buffer files.
	 */
	public synchronized void purge() {
		// File handles are released before the files are deleted, and an entry cached by peek is
		// dropped with them. initialize then starts a fresh queue at index 0.
		cache = null;
		close();
		purge(folder, queueName);

		try {
			initialize(folder, queueName);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}
	}

	public static void purge(File folder, final String q) {
		final String regex = q + "\\.\\d{" + FILE_INDEX_LENGTH + "}(\\.gz)?";
		File[] queue = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.matches(regex);
			}
		});
		for (File file : queue)
			deleteFile(file);
		deleteFile(new File(folder, q + READ));
		deleteFile(new File(folder, q + WRITE));
	}

	/**
	 * Serialize data into the queue.
	 * @param data to enqueue
	 *
	 * @return <code>true</code> if has successfully serialized data.
	 */
	@SuppressWarnings("resource")
	public synchronized boolean add(E data) {
		try {
			// The switch happens only once the file is already over the limit, so a file can end
			// up one entry larger than fileSizeLimit.
			if(write.length() > fileSizeLimit){
				logger.debug("File limit reached. Switching to next file.");
				write.close();
				// The finished file is compressed only when the reader is not on it, because the
				// reader's handle needs the plain file.
				if (!sameFileIO())
					compress(write.file);
				write = write.next();
				logger.debug("New write to "+write.file.getName());
			}
			// Each entry gets its own ObjectOutputStream, so each entry starts with its own
			// serialization stream header. doRead depends on this to open a fresh
			// ObjectInputStream per entry, and to resync on a header byte.
			ObjectOutputStream stream = new ObjectOutputStream(Channels.newOutputStream(write.getChannel()));
			stream.writeObject(data);
			stream.flush();
			// The write position is saved after every entry so that a reopened queue can resume
			// from it.
			updatePosition(writePointer, write);
			return true;
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	private void compress(File file) {
		repack(file, true);
	}

	private void decompress(File file) {
		repack(file, false);
	}

	/**
	 * Compress or decompress file.
	 * @param file to compress or decompress
	 * @param compress <code>true</code> to compress file or <code>false</code> to decompress file
	 */
	private void repack(File file, boolean compress) {
		File gzip = new File(file.getParentFile(), file.getName() + GZIP);
		boolean succeed = false;
		try (OutputStream out = getOutputStream(compress?gzip:file, compress);
				InputStream in = getInputStream(compress?file:gzip, !compress)) {
			int b;
			while((b=in.read()) != -1)
				out.write(b);
			succeed = true;
		}catch (IOException e){
			logger.error(e.getMessage(), e);
		}

		// The source is deleted only after a full copy. On failure the source remains, and the
		// target may be partial.
		if(succeed)
			deleteFile(compress?file:gzip);
	}

	private InputStream getInputStream(File file, boolean gzip) throws IOException {
		InputStream stream = new BufferedInputStream(new FileInputStream(file));
		return gzip ? new GZIPInputStream(stream) : stream;
	}

	private OutputStream getOutputStream(File file, boolean gzip) throws IOException {
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		return gzip ? new GZIPOutputStream(stream) : stream;
	}

	private void updatePosition(RandomAccessFile pointer, FileHandler fileHandler) throws IOException {
		String name = fileHandler.file.getName();
		long position = fileHandler.getFilePointer();
		updatePosition(pointer, name, position);
	}

	private static void updatePosition(RandomAccessFile pointer, String name, long position) throws IOException {
		// The record is rewritten in place from offset 0 as the UTF file name followed by an
		// 8-byte position. loadExistingQueue reads back only this prefix.
		pointer.seek(0);
		pointer.writeUTF(name);
		pointer.writeLong(position);
	}

	/**
	 * Read entry from the queue without dequeue.
	 */
	public synchronized E peek() {
		if(cache == null) {
			logger.debug("Not cached read.");
			try {
				File file = read.file;
				long position = read.getFilePointer();
				cache = remove();
				// remove() saved the read position past the cached entry. It is put back in front of
				// the entry, or at the start of the file that the reader moved on to, so that a
				// restart reads the entry again.
				if(cache != null)
					updatePosition(readPointer, read.file.getName(), read.file.equals(file) ? position : 0);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return cache;
	}

	/**
	 * Read and dequeue entry from the queue.
	 */
	public synchronized E remove() {
		if(cache != null) {
			E result = cache;
			cache = null;
			try {
				// The reader still stands right past the cached entry.
				updatePosition(readPointer, read);
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
			return result;
		}

		try {
			boolean hasMoreToReadInCurrentFile;
			// When the current file is exhausted, the reader moves to the next file only while the
			// queue is not empty.
			while((hasMoreToReadInCurrentFile = read.hasMoreToRead()) || ! isEmpty()) {
				if(hasMoreToReadInCurrentFile) {
					E e = doRead();
					if(e != null) return e;
				}else {
					switchToNextReadFile();
				}
			}
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		}

		return null;
	}

	private void switchToNextReadFile() throws IOException {
		File oldFile = read.file;
		logger.info("Switch to next buffer file from " + oldFile.getName());
		read.close();
		// The next file may exist only as a .gz made by add, so it is unpacked before it is
		// opened.
		if(!read.nextFile.exists())
			decompress(read.nextFile);
		read = read.next();
		// The old file is deleted only after the reader has moved on.
		deleteFile(oldFile);
	}

	protected E doRead() throws IOException {
		logger.debug("Try to read next entry from buffer file");
		do {
			try {
				// since OS buffer reading we must reopen ObjectInputStream each time, otherwise it is broken (ObjectInputStream has internal cache)
				ObjectInputStream stream = new ObjectInputStream(Channels.newInputStream(read.getChannel()));

				try {
					@SuppressWarnings("unchecked")
					E element = (E) stream.readObject();
					updatePosition(readPointer, read);
					return element;
				} catch (ClassNotFoundException e) {
					// This is rethrown unchecked, so it escapes the IOException handling in
					// remove.
					throw new RuntimeException(e);
				}
			} catch (StreamCorruptedException e) {
				logger.error("StreamCorruptedException at " + read.getFilePointer()+" : "+e.getMessage());
				findNextObjectInputStream();
			} catch (UTFDataFormatException e) {
				logger.error("UTFDataFormatException at " + read.getFilePointer()+" : "+e.getMessage());
				findNextObjectInputStream();
			}
		}while(read.hasMoreToRead());
		return null;
	}

	private void findNextObjectInputStream() throws IOException {
		logger.info("Trying to find next entry until end of the file");
		// skip to the first byte of the next serialization stream header
		while(read.readByte() != -84 && read.hasMoreToRead());
		// The loop stops one byte past the header byte, so the pointer steps back one byte to land
		// on it.
		read.seek(read.getFilePointer()-1);
	}

	public static void deleteFile(File file) {
		if(file.exists()){
			String path = file.getAbsolutePath();
			if(!file.delete()){
				logger.error(String.format("Failed to delete used buffer file. Scheduled to delete on exit: %s", path));
				file.deleteOnExit();
			} else
				logger.debug("Removed file: " + path);
		}
	}

	private boolean sameFileIO() {
		return read.file.equals(write.file);
	}

	public static boolean isNumeric(String str) {
		for (char c : str.toCharArray())
			if (!Character.isDigit(c))
				return false;
		return true;
	}

	private boolean loadExistingQueue(File folder, final String queueName) throws IOException {
		if(!folder.exists()) {
			if(!folder.mkdirs())
				logger.error("Failed to create directory: "+folder.getAbsolutePath());
			return false;
		}
		File[] queueFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(name.endsWith(GZIP)) name = name.substring(0, name.lastIndexOf(GZIP)); // treat compressed file
				String extension = name.substring(name.lastIndexOf('.')+1);
				// The .read and .write pointer files fail this check because their extensions are
				// not numeric, and files of a queue whose name only starts with queueName fail it too.
				return name.startsWith(queueName) && name.lastIndexOf('.') == queueName.length() && extension.length() <= FILE_INDEX_LENGTH && isNumeric(extension);
			}
		});

		logger.info(String.format("%s existing files found", queueFiles.length));
		if(queueFiles.length == 0) return false;

		// sort file from the oldest to newest
		Arrays.sort(queueFiles);

		String readFilename; long readPosition;
		// An empty pointer file means no saved position. Reading then starts at the oldest file
		// and writing at offset 0 of the newest file.
		if(readPointer.length()>0) {
			readFilename = readPointer.readUTF();
			readPosition = readPointer.readLong();
		}else{
			readFilename = queueFiles[0].getName();
			readPosition = 0;
		}
		String writeFilename; long writePosition;
		if(writePointer.length()>0) {
			writeFilename = writePointer.readUTF();
			writePosition = writePointer.readLong();
		}else{
			writeFilename = queueFiles[queueFiles.length-1].getName();
			writePosition = 0;
		}

		File readFile = new File(folder, readFilename);
		File writeFile = new File(folder, writeFilename);
		createQueue(readFile, writeFile);
		read.seek(readPosition);
		write.seek(writePosition);
		// Bytes past the saved write position are from an add that did not finish.
		write.setLength(writePosition);
		return true;
	}

	private void createQueue(File read, File write) throws IOException {
		read = decompressIfGZIP(read);
		write = decompressIfGZIP(write);

		logger.info(String.format("Creating queue [ read %s ; write %s ]", read.getName(), write.getName()));
		// The write handler is opened first because "rw" creates a missing file, while "r" throws.
		// A brand-new queue passes the same file for both.
		this.write = new FileHandler(write, "rw");
		this.read  = new FileHandler(read , "r");
	}

	private File decompressIfGZIP(File file) {
		String name = file.getName();
		if(name.endsWith(GZIP)){
			String decompressedFileName = name.substring(0, name.length()-GZIP.length());
			File decompressed = new File(file.getParent(), decompressedFileName);
			decompress(decompressed);
			return decompressed;
		}
		return file;
	}

	class FileHandler extends RandomAccessFile {

		final File file, nextFile;
		final String mode;

		public FileHandler(File file, String mode) throws FileNotFoundException {
			super(file, mode);
			this.file = file;
			this.mode = mode;
			nextFile = nextFile();
		}

		public FileHandler next() throws FileNotFoundException {
			return new FileHandler(nextFile, mode);
		}

		/**
		 * @return <code>true</code> if pointer hasn't reached a EOF.
		 */
		public boolean hasMoreToRead() throws IOException {
			long filePointer = getFilePointer();
			long fileLength = length();
			logger.debug(String.format("%s of %s", filePointer, fileLength));
			return filePointer < fileLength;
		}

		/**
		 * @return reference to File which comes after underlying queue file.
		 */
		private File nextFile() {
			String nextName = nextName();
			File folder = file.getParentFile();
			return new File(folder, nextName);
		}

		private String nextName() {
			long fileIndex = index();
			// MAX_INDEX is the largest value that fits in FILE_INDEX_LENGTH digits, so the index
			// wraps to 0 after it.
			if(fileIndex == MAX_INDEX)
				fileIndex = 0;
			else fileIndex++;
			return fileName(queueName, fileIndex);
		}

		/**
		 * Extracts index from writing file name.
		 * @return file index.
		 */
		public long index() {
			String name = file.getName();
			int i = name.lastIndexOf('.');
			return Long.parseLong(name.substring(i + 1));
		}
	}

	private String fileName(String queueName, long fileIndex) {
		return String.format(FILE_NAME_FORMAT, queueName, fileIndex);
	}

	public static void main(String[] args) throws Exception {
		PersistentQueue<Serializable> queue = new PersistentQueue<>(new File("D:\\Work\\Sample\\Queue\\Buffer"), "message_buffer_server01_7016.dat", 3072);
		queue.peek();
	}
}
