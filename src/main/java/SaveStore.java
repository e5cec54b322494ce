/*
 * Wraps one named RMS record store. Opening seeds five default records when the store is empty,
 * and the other methods read records as strings, append strings, close the store, or recreate it
 * empty.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 持久化存储类
 */
public final class SaveStore {
	/**
	 * 名称
	 */
	private String storeName;
	/**
	 * 缓存的数据
	 */
	public RecordStore store;

	/**
	 * 构造
	 * @param name 名称
	 */
	public SaveStore(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, true);
			this.storeName = name;
			// On a new store RMS assigns ids 1 to 5 in order: three records holding the bytes of
			// "new", then two 4-byte zeros.
			if (store.getNumRecords() == 0) {
				String new_ = "new";
				store.addRecord(new_.getBytes(), 0, new_.getBytes().length);
				store.addRecord(new_.getBytes(), 0, new_.getBytes().length);
				store.addRecord(new_.getBytes(), 0, new_.getBytes().length);
				store.addRecord(encodeInt(0), 0, 4);
				store.addRecord(encodeInt(0), 0, 4);
			}
		} catch (Exception e) {
			// Errors are only printed, so store can stay null and later calls throw
			// NullPointerException.
			System.out.println(e);
		}
	}

	/**
	 * 将int转换为长度为4个字节的byte数组
	 */
	private static byte[] encodeInt(int i) {
		// Big-endian: 258 becomes {0, 0, 1, 2}.
		byte[] b = new byte[4];
		b[3] = (byte) (i & 0xff);
		i >>= 8;
		b[2] = (byte) (i & 0xff);
		i >>= 8;
		b[1] = (byte) (i & 0xff);
		i >>= 8;
		b[0] = (byte) (i & 0xff);
		return b;
	}

	/**
	 * 根据索引读取缓存的数据
	 * @param id
	 * 索引
	 */
	private byte[] readRecord(int id) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		return store.getRecord(id);
	}

	/**
	 * 读取String
	 * @param index 索引
	 */
	public final String readString(int index) throws RecordStoreNotOpenException,
			InvalidRecordIDException, RecordStoreException {
		byte b[] = readRecord(index);
		if (b != null) {
			// The bytes are decoded with the platform default encoding, the same one getBytes uses
			// in appendRecord.
			return new String(b);
		}
		return null;
	}

	/**
	 * 关闭
	 */
	public final void close() {
		try {
			this.store.closeRecordStore();
		} catch (Exception e) {
		}
		// Once store is null, any further use of this object throws NullPointerException.
		store = null;
	}

	/**
	 * 重置数据
	 */
	public final boolean reset() {
		// The recreated store is empty; unlike the constructor, this does not add the five default
		// records. Returns false if any RMS step fails.
		try {
			this.store.closeRecordStore();
			RecordStore.deleteRecordStore(storeName);
			this.store = RecordStore.openRecordStore(storeName, true);
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 添加数据
	 * @param s 数据
	 */
	public final void appendRecord(String s) throws RecordStoreNotOpenException,
			RecordStoreFullException, RecordStoreException {
		if (s != null) {
			byte b[] = s.getBytes();
			store.addRecord(b, 0, b.length);
		}
	}
}
