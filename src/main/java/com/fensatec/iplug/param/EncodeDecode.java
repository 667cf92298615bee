/*
 * Encrypts strings into AES-CBC byte blocks, decrypts them back, and applies a reversible
 * XOR-and-hex round trip to short codes. One shared instance holds three Cipher objects. setKeyGen
 * must run first: it derives a 16-byte key from the key generator string and initialises all three
 * ciphers with that key and one fixed IV. encode and decode then split their input into 16-byte
 * blocks and pass each block through its own doFinal call. Errors are logged and swallowed, so
 * callers get partial or unfilled output instead of exceptions.
 */
package com.fensatec.iplug.param;

import android.util.Log;

import com.fensatec.iplug.CommonFunction;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncodeDecode {
	/**
	 * Built on the first getInstance call; every caller shares it and its ciphers, so a later
	 * setKeyGen rekeys them for all users.
	 */
	private static EncodeDecode g_instance = null;
	/**
	 * cipher decrypts in decode, cipher1 encrypts the full blocks in encode, and cipher2 encrypts
	 * encode's final partial block.
	 */
	private Cipher cipher = null;
	private Cipher cipher1 = null;
	private Cipher cipher2 = null;
	
	private SecretKeySpec key1 = null;
	private SecretKeySpec key2 = null;
	
	private AlgorithmParameterSpec spec1;
	private AlgorithmParameterSpec spec2;
	
	private String m_sKeyGen = null;
	private int m_iPadding = 0;			// 1: PKCS7Padding 0: NoPadding
	
	private EncodeDecode() {}
	
	public static EncodeDecode getInstance() {
		if (null == g_instance) {
			g_instance = new EncodeDecode();
		}
		return g_instance;
	}
	
	/**
	 * Any exception from key setup is printed and dropped, so fields assigned before the failing
	 * step hold new values and later fields keep their old ones; before a successful call the
	 * ciphers are null, and encode and decode log and return unfilled buffers.
	 */
	public void setKeyGen(String sKeyGen) {
		m_sKeyGen = sKeyGen;
		try {
			AESCrypt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void AESCrypt() throws Exception{
		String sKey = "AES";
	    String sPadding = "AES/CBC/NoPadding";
	    byte[] s1 = new byte[16];
	    
	    byte[] keyGenBytes = m_sKeyGen.getBytes();
        getKeyFromResponse(keyGenBytes, s1);
        cipher = Cipher.getInstance(sPadding);
        cipher1 = Cipher.getInstance(sPadding);
        // m_iPadding decides whether the trailing partial block is padded by the cipher or
        // zero-filled by encode.
        if (1 == m_iPadding) {
        	cipher2 = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } else {
        	cipher2 = Cipher.getInstance(sPadding);
        }
        key1 = new SecretKeySpec(s1, sKey);
        key2 = new SecretKeySpec(s1, "AES/CBC/PKCS7Padding");
        spec1 = getIV(1);
        spec2 = getIV(2);
        
        // All three ciphers use key1 and spec1; because doFinal returns a Cipher to its
        // initialised state, every block in encode and decode starts from the same IV and is
        // processed on its own.
        cipher.init(Cipher.DECRYPT_MODE, key1, spec1);
        cipher1.init(Cipher.ENCRYPT_MODE, key1, spec1);
        cipher2.init(Cipher.ENCRYPT_MODE, key1, spec1);
	}
	
	/**
	 * Copies 16 key bytes from keyGenBytes into tbuf, starting at an offset computed from bytes 3,
	 * 6 and 9.
	 */
	private void getKeyFromResponse(byte[] keyGenBytes, byte[] tbuf) {
        try {
            // the key offset is derived from bytes 3, 6 and 9 of the key generator
            int pos = keyGenBytes[3];
            pos += keyGenBytes[6];
            pos += keyGenBytes[9];
            // Bytes are signed, so values of 0x80 and above count as negative; example: if bytes
            // 3, 6 and 9 sum to 120, pos is (120 - 96) / 6 = 4 and the key is bytes 4 to 19.
            pos = (pos - 0x60) / 6;

            byte[] szTmp = new byte[16];
            // Fewer than 10 input bytes, a negative offset, or fewer than 16 bytes after the
            // offset makes a line throw; the exception is logged and tbuf keeps what it held.
            System.arraycopy(keyGenBytes, pos, szTmp, 0, 16);
            System.arraycopy(szTmp, 0, tbuf, 0, 16);
            
        } catch (Exception ex) {
        	Log.e("IPLUG", CommonFunction.getTime() + "getKeyFromResponse: " + ex.getMessage());
        }
        return;
	}
	
	/**
	 * Category 1 returns the fixed 16-byte table below; any other category returns sixteen zero
	 * bytes.
	 */
	private AlgorithmParameterSpec getIV(int category) {
		AlgorithmParameterSpec iv = null;
		if (1 == category) {
	        byte[] ivStr={0x4A, (byte) 0xB6, (byte) 0x86, 0x6D, 0x0D, (byte) 0x9E, (byte) 0x8E, (byte) 0xE7,
	                (byte) 0x99, 0x31, 0x64, (byte) 0xB3, (byte) 0x88, 0x5A, (byte) 0xA7, (byte) 0xE6};
	        iv=new IvParameterSpec(ivStr);
		} else {
	        byte[] ivStr = new byte[16];
	        Arrays.fill(ivStr,(byte)0); 
	        iv=new IvParameterSpec(ivStr);
		}
		return iv;
	}
	
	/**
	 * Splits the default-charset bytes of s into 16-byte blocks, encrypts each separately, and
	 * writes the results in order into an array rounded up to a multiple of 16.
	 */
	public byte[] encode(String s) throws Exception{
        byte[] t1 = new byte[16];
        byte[] t2 = s.getBytes();
        int l = t2.length;
        // Example: 20 bytes give 16 * 1 + 16 * 1 = 32 output bytes, 32 bytes give 32, and an empty
        // string gives an empty array.
        byte[] tresult = new byte[16 * (l / 16) + 16 * (l % 16 == 0 ? 0 : 1)];
        int i = 0, j = 0;
        while (l >= 16) {
            try {
                System.arraycopy(t2, i, t1, 0, 16);
                byte[] tr = cipher1.doFinal(t1);
                System.arraycopy(tr, 0, tresult, j, tr.length);
                l -= 16;
                i += 16;
                j += tr.length;
            } catch (Exception ex) {
            	Log.e("IPLUG", CommonFunction.getTime() + "encode: " + ex.getMessage());
                break;
            }
        }
        // the remainder is only encrypted when all full blocks succeeded
        if (l > 0 && l < 16) {
        	try {
				byte[] t3 = null;
				// With padding on, cipher2 pads the l bytes itself; otherwise they are zero-filled
				// to 16, e.g. 4 bytes plus 12 zeros, so either way one 16-byte block fills the
				// slot reserved above.
				if (1 == m_iPadding) {
					t3 = new byte[l];
				} else {
					t3 = new byte[16];
				}
                System.arraycopy(t2, i, t3, 0, l);
                byte[] tr = cipher2.doFinal(t3);
                System.arraycopy(tr, 0, tresult, j, tr.length);
            } catch (Exception ex) {
            	Log.e("IPLUG", CommonFunction.getTime() + "encode: " + ex.getMessage());
            }
        }
        
        return tresult;
	}
	
	/**
	 * Decrypts each whole 16-byte block of tresult with cipher into a buffer of the same size,
	 * then builds a String from it with the default charset.
	 */
	public String decode(byte[] tresult) throws Exception{
		byte[] t1 = new byte[16];
        byte[] t2 = tresult ;
        int l = t2.length;
        byte[] tr = null;
        byte[] tresult2 = new byte[l];
        int j = 0;
        try {
            // Only complete blocks are decrypted: 40 input bytes give two blocks and leave the
            // last 8 bytes of tresult2 zero; an exception ends the loop but keeps the blocks
            // already done.
            for(int i = 0; i < l / 16; i++) {
                System.arraycopy(t2, j, t1, 0, 16);
                tr = cipher.doFinal(t1);
                System.arraycopy(tr, 0, tresult2, j, tr.length);
                j += 16;
            }

        } catch (Exception ex) {
        	Log.e("IPLUG", CommonFunction.getTime() + "decode: " + ex.getMessage());
        }

        // Zero bytes left by encode's zero-fill, or by skipped blocks, remain in the returned
        // String as null characters.
        String s = new String(tresult2);
        return s;
	}
	
	/**
	 * XORs each char with 0x0C, writes it as hex, appends CR LF and turns the hex pairs back into
	 * chars, so "A" (0x41) becomes "M" (0x4D) followed by "\r\n".
	 */
	public String encodeXor(String sCode) {
		String sResult = "";
		try {
			for (int i=0; i<sCode.length(); i++) {
				char c = sCode.charAt(i);
				int cInt = c ^ 0xC;
				// A result above 0xFF prints as more than two digits, which shifts the pairing in
				// hexToAscii.
				sResult += String.format("%02x", cInt);
			}
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "encodeXor: " + ex.getMessage());
		}
		sResult += "0d0a";
		
		return hexToAscii(sResult);
	}
	
	/**
	 * Uses the same XOR as encodeXor but adds no CR LF, so applied to encodeXor's output it
	 * restores the text, with CR and LF turned into 0x01 and 0x06.
	 */
	public String decodeXor(String sCode) {
		String sResult = "";
		try {
			for (int i=0; i<sCode.length(); i++) {
				char c = sCode.charAt(i);
				int cInt = c ^ 0xC;
				sResult += String.format("%02x", cInt);
			}
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "decodeXor: " + ex.getMessage());
		}
		
		return hexToAscii(sResult);
	}
	
	/**
	 * Reads the string two hex digits at a time and appends each pair's value as one char; a parse
	 * error stops the loop and returns what was built so far.
	 */
	private String hexToAscii(String hex) {
		StringBuilder sb = new StringBuilder();
		
		try {
			// Stopping at length - 1 drops a lone trailing digit, so "4d3" yields only "M".
			for (int i = 0; i < hex.length() - 1; i += 2) {
				// grab the hex in pairs
				String output = hex.substring(i, (i + 2));
				// convert hex to decimal
				int decimal = Integer.parseInt(output, 16);
				// convert the decimal to character
				sb.append((char)decimal);
			}
		} catch (Exception ex) {
			Log.e("IPLUG", CommonFunction.getTime() + "hexToAscii: " + ex.getMessage());
		}
		
		return sb.toString();
	}
}
