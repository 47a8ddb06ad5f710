/*
 * Exercises the built-in software device and its sub-devices: key pairs, data objects, password
 * retries and locking, formatting and deletion, prompts, password caching per handle, device sets
 * and a device pool. software() opens a handle to the software device, whose user password starts
 * as USER. newSubDevice makes a sub-device named with System.nanoTime(), so each test gets its
 * own. Most tests delete that sub-device at the end. Handles, key pairs and sets are freed after
 * use.
 */
package net.belrerix.pki;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class DeviceTest {
	/** The software device's initial user password. */
	static final String USER = "123456";

	static Device software() {
		return Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, "", 0);
	}

	/** A new sub-device of the software device: SO password "so", user password "user", 2 retries each. */
	static Device newSubDevice() throws PkiException {
		Device soft = software();
		try {
			// The software handle is freed on every path; only the new sub-device's handle goes
			// back to the caller.
			return soft.newDevice(0, "sub" + System.nanoTime(), "so", 2, "user", 2);
		} finally {
			soft.free();
		}
	}

	@Test
	public void keyPairsOnTheSoftwareDevice() throws Exception {
		Device device = software();
		assertEquals(Device.DEVICE_CLASS_SOFTWARE, device.getDeviceClass());
		assertTrue(device.mustLogin());
		assertTrue(device.verifyPwd(Device.USER_PWD, USER));
		// The checks below show that type 1 gives a 2048-bit RSA pair and type 4 an SM2 pair; each
		// call returns the new pair's name.
		String rsa = device.generateKeyPair(1);
		String sm2 = device.generateKeyPair(4);
		assertTrue(device.getKeyPairNames().containsAll(Arrays.asList(rsa, sm2)));
		assertEquals(2048, device.getKeyPairBits(rsa));
		assertEquals(4, device.getKeyPairType(sm2));
		// Finds the SM2 pair from its generated name with the last two characters cut off.
		KeyPair found = device.findKeyPair(KeyPair.SIGNATURE, sm2.substring(0, sm2.length() - 2));
		assertTrue(found.isSM2());
		found.free();
		// A key pair can also be named by the device id, '#', and the pair's name.
		KeyPair named = KeyPair.getKeyPair(device.getId() + "#" + rsa, 0, null);
		assertEquals(KeyPair.RSA, named.getAlgorithm());
		named.free();
		device.deleteKeyPair(rsa);
		assertFalse(device.getKeyPairNames().contains(rsa));
		assertNull(device.getKeyPair(rsa));

		// a wrong password uses up a retry and is refused; the key pairs are closed till the right one
		int retries = device.getPwdRetryNumber(Device.USER_PWD, false);
		assertFalse(device.verifyPwd(Device.USER_PWD, "654321"));
		assertEquals(retries - 1, device.getPwdRetryNumber(Device.USER_PWD, false));
		try {
			device.generateKeyPair(7);
			fail();
		} catch (PkiException e) {
		}
		assertTrue(device.verifyPwd(Device.USER_PWD, USER));
		// The right password restores the full retry count.
		assertEquals(retries, device.getPwdRetryNumber(Device.USER_PWD, false));
		device.free();
	}

	@Test
	public void dataObject() throws Exception {
		Device device = software();
		assertTrue(device.verifyPwd(Device.USER_PWD, USER));
		// Creates data object 7 with length 8; the write puts 3 bytes at offset 2 and leaves the
		// other bytes zero.
		device.createData(7, "00", 8);
		device.writeData(7, 2, new byte[] { 1, 2, 3 });
		byte[] buf = new byte[8];
		assertEquals(8, device.readData(7, buf, 0, 8));
		assertArrayEquals(new byte[] { 0, 0, 1, 2, 3, 0, 0, 0 }, buf);
		// From offset 5 only 3 of the 8 bytes remain, so asking for 8 returns 3.
		assertEquals(3, device.readData(7, 5, buf, 1, 8));
		try {
			// Offset 6 plus 3 bytes would reach byte 9 of an 8-byte object, so the write is
			// refused.
			device.writeData(7, 6, new byte[3]);
			fail("a data object keeps its length");
		} catch (PkiException e) {
		}
		device.deleteData(7);
		try {
			device.getDataLength(7);
			fail();
		} catch (PkiException e) {
		}
		device.free();
	}

	@Test
	public void lockedPasswordUnlockedWithSoPassword() throws Exception {
		Device sub = newSubDevice();
		// Two wrong tries use up both user retries; after that even the right password is refused.
		assertFalse(sub.verifyPwd(Device.USER_PWD, "x"));
		assertFalse(sub.verifyPwd(Device.USER_PWD, "x"));
		assertEquals(0, sub.getPwdRetryNumber(Device.USER_PWD, false));
		assertFalse("locked: the right password is refused too", sub.verifyPwd(Device.USER_PWD, "user"));
		// A wrong SO password in unlockPwd costs one of the SO password's two retries.
		assertFalse(sub.unlockPwd(Device.USER_PWD, "x", "new"));
		assertEquals(1, sub.getPwdRetryNumber(Device.SO_PWD, false));
		// Unlocking sets the new user password and restores its 2 retries.
		assertTrue(sub.unlockPwd(Device.USER_PWD, "so", "new"));
		assertTrue(sub.verifyPwd(Device.USER_PWD, "new"));
		assertEquals(2, sub.getPwdRetryNumber(Device.USER_PWD, false));
		sub.delete();
		sub.free();
	}

	@Test
	public void eachPasswordTypesRetryCountAndPssRequest() throws Exception {
		Device sub = newSubDevice();
		// A wrong SO password costs only the SO count: the user count stays at 2 and the SO count
		// falls to 1.
		assertFalse(sub.verifyPwd(Device.SO_PWD, "x"));
		assertEquals(2, sub.getPwdRetryNumber(Device.USER_PWD));
		assertEquals(1, sub.getPwdRetryNumber(Device.SO_PWD));

		assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
		String rsa = sub.generateKeyPair(1);
		// The device's new RSA pair signs a PSS request, and the parsed request must name RSA_PSS
		// and verify.
		byte[] der = sub.generatePKCS10CertReq("CN=Pss", rsa, Signature.RSA_PSS, new RSAPSSParam(Hash.SHA256, Hash.SHA256, 32));
		CertReq req = new CertReq(der);
		assertEquals(Signature.RSA_PSS, req.getSignAlgorithm());
		assertTrue(req.verify());
		sub.delete();
		sub.free();
	}

	@Test
	public void subDeviceFormattedAndDeleted() throws Exception {
		Device sub = newSubDevice();
		String sn = sub.getSerialNumber();
		assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
		sub.generateKeyPair(7);
		assertEquals(1, sub.getKeyPairCount());
		// Formatting removes the key pairs and sets new passwords and retry counts, so the old
		// user password is refused.
		sub.format("so2", 3, "user2", 3);
		assertEquals(0, sub.getKeyPairCount());
		assertFalse(sub.verifyPwd(Device.USER_PWD, "user"));
		assertTrue(sub.verifyPwd(Device.USER_PWD, "user2"));
		sub.delete();
		sub.free();
		assertNull(Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sn, 0));
	}

	@Test
	public void promptAskedForMissingPassword() throws Exception {
		Device sub = newSubDevice();
		// Opens the same sub-device again with the silent flag; the test shows this handle never
		// calls the prompt.
		Device silent = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sub.getSerialNumber(),
				Device.DEVICE_FLAG_SILENT);
		final int[] asked = { 0 };
		// The prompt counts its calls and answers by verifying the user password on the device it
		// receives, returning 1 on success.
		Util.setVerifyPwdUIObject(new IVerifyPwd() {
			public int verifyPwd(Device device, int type, String msg) throws PkiException {
				asked[0]++;
				return device.verifyPwd(type, "user") ? 1 : 0;
			}
		});
		try {
			try {
				// The silent handle is not logged in and may not prompt, so it is refused.
				silent.createData(1, "00", 4);
				fail();
			} catch (PkiException e) {
			}
			assertEquals(0, asked[0]);
			sub.createData(1, "00", 4);
			assertEquals(1, asked[0]);
			// The login made through sub's prompt also serves the silent handle, since the count
			// stays at 1.
			silent.writeData(1, new byte[4]);
			assertEquals(1, asked[0]);
		} finally {
			Util.setVerifyPwdUIObject(null);
		}
		sub.delete();
		sub.free();
		silent.free();
	}

	/** Whether the key pair k#S, found through the device handle, signs (false if refused). */
	static boolean signs(Device device) {
		KeyPair kp = device.getKeyPair("k#S");
		try {
			// Signs a 32-byte zero digest; any refusal makes the result false, and the pair is
			// freed either way.
			kp.sign(Signature.ECDSAWITHSHA256, null, new byte[32]);
			return true;
		} catch (PkiException e) {
			return false;
		} finally {
			kp.free();
		}
	}

	@Test
	public void passwordCacheChoices() throws Exception {
		Device sub = newSubDevice();
		assertTrue(sub.verifyPwd(Device.USER_PWD, "user"));
		sub.generateECCKeyPair(Device.ECC_CURVE_P256, KeyPair.SIGNATURE, "k").free();
		assertFalse(sub.verifyPwd(Device.USER_PWD, "x"));
		// in process, in handle, not cached, and (flag 0) not cached as the library's option says
		int[] flags = { Device.DEVICE_FLAG_CACHE_PIN_IN_PROCESS, Device.DEVICE_FLAG_CACHE_PIN_IN_HANDLE,
				Device.DEVICE_FLAG_NOT_CACHE_PIN, 0 };
		// whether the handle that verified the password signs, signs again, and another handle signs
		boolean[][] signed = { { true, true, true }, { true, true, false }, { true, false, false },
				{ true, false, false } };
		try {
			for (int i = 0; i < flags.length; i++) {
				if (i == 3) {
					// Flag 0 follows the library option, so the last round sets that option to no
					// caching; the finally block calls Configure.reset.
					Configure.setPwdCacheOption(Device.DEVICE_FLAG_NOT_CACHE_PIN);
				}
				// Silent handles cannot prompt, so a signature without a cached login fails
				// instead of asking.
				int flag = flags[i] | Device.DEVICE_FLAG_SILENT;
				Device a = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sub.getSerialNumber(), flag);
				Device b = Device.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sub.getSerialNumber(), flag);
				assertTrue(a.verifyPwd(Device.USER_PWD, "user"));
				assertArrayEquals("choice " + i, signed[i], new boolean[] { signs(a), signs(a), signs(b) });
				// A wrong password ends the login, so the next round starts logged out.
				assertFalse("logs out", a.verifyPwd(Device.USER_PWD, "x"));
				a.free();
				b.free();
			}
		} finally {
			Configure.reset();
			sub.delete();
			sub.free();
		}
	}

	@Test
	public void subDeviceInTheDeviceSet() throws Exception {
		Device sub = newSubDevice();
		DeviceSet set = new DeviceSet(Device.BUILDIN_SOFTWARE_DEVICE, 0);
		// The set holds the software device and this test's sub-device, which is listed at index
		// 1.
		assertEquals(2, set.count());
		Device listed = set.get(1);
		assertEquals(sub.getSerialNumber(), listed.getSerialNumber());
		listed.free();
		set.free();
		sub.delete();
		sub.free();
	}

	@Test
	public void onlyTheSoftwareDeviceIsPresent() throws Exception {
		assertNull(Device.findDevice(Device.EPASS3000_DEVICE, "", 0));
		DeviceSet any = new DeviceSet(Device.ANY_DEVICE, 0);
		assertEquals(1, any.count());
		Device device = any.get(0);
		assertEquals(Device.BUILDIN_SOFTWARE_DEVICE, device.getType());
		device.free();
		any.free();
		// Neither listed hardware type is present, so a set over that list of types is empty.
		assertEquals(0, new DeviceSet(new int[] { Device.HAIKEY_DEVICE, Device.EPASS3003_DEVICE }, 0).count());
	}

	@Test
	public void pooledDeviceHandedOutAgain() throws Exception {
		Device sub = newSubDevice();
		String sn = sub.getSerialNumber();
		DevicePool pool = new DevicePool();
		// Freeing a pooled handle returns it to the pool rather than closing it, so the next find
		// for the same serial gives back the same object, and its key pair still signs.
		Device device = pool.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sn, 0);
		assertTrue(device.verifyPwd(Device.USER_PWD, "user"));
		String name = device.generateKeyPair(7);
		device.free();
		assertSame(device, pool.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sn, 0));
		assertTrue(device.isInPool());
		KeyPair kp = device.getKeyPair(name);
		kp.sign(Signature.ECDSA, null, new byte[32]);
		kp.free();

		// a clone is the same device; it goes back only when both holders have freed it
		Device copy = (Device) device.clone();
		assertSame(device, copy);
		device.free();
		// The clone still holds the pooled object, so it is not free and the pool opens another
		// handle.
		Device other = pool.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sn, 0);
		assertNotSame(device, other);
		copy.free();
		assertSame(device, pool.findDevice(Device.BUILDIN_SOFTWARE_DEVICE, sn, 0));
		device.free();
		other.free();

		// The handle went back moments ago, so an idle limit of 60000 keeps it, while a limit of 0
		// frees it and closes it.
		pool.freeIdle(60000);
		assertTrue("returned just now", device.isInPool());
		pool.freeIdle(0);
		assertFalse(device.isInPool());
		assertNull("the handle is freed", device.getKeyPair(name));
		sub.delete();
		sub.free();
	}
}
