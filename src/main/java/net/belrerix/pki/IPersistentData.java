/*
 * Declares the operations by which a device creates, reads, writes, sizes and deletes data
 * objects, each named by an int id.
 */
package net.belrerix.pki;

/**
 * A device that keeps data objects by id.
 */
public interface IPersistentData {
	void createData(int id, String mode, int length) throws PkiException;

	int readData(int id, byte[] buf, int offset, int length) throws PkiException;

	/**
	 * Unlike the overload above, this one takes an offset into the stored object (dataOffset)
	 * apart from the offset into buf.
	 */
	int readData(int id, int dataOffset, byte[] buf, int bufOffset, int length) throws PkiException;

	int getDataLength(int id) throws PkiException;

	void deleteData(int id) throws PkiException;

	void writeData(int id, byte[] buf) throws PkiException;

	void writeData(int id, int dataOffset, byte[] buf) throws PkiException;
}
