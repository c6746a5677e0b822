/*
 * Adds or strips a seven-character "$nsec1$" marker on files and strings, and runs AES text
 * encryption. The file methods stream into a temporary file in the given folder, then move it over
 * the original, with copyBack as the fallback; the string methods put the same marker before a
 * Base64 form of the UTF-8 text. encrypt and decrypt use AES/CBC/PKCS5Padding with the instance IV
 * and a key fitted to 16 bytes by toKeyBytes, and the key getters and password helpers build on
 * them.
 */
package app.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public final class AnnexFileCrypto {
	/**
	 * Sixteen bytes, the AES block size that CBC needs for its IV; encrypt and decrypt share it,
	 * so text from one only decrypts with the same array.
	 */
	public final byte[] iv = { (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78, 
			(byte) 0x90, (byte) 0xAB, (byte)0xCD, (byte)0xEF, 
			(byte) 0x17, (byte) 0xA1, (byte) 0xc1, (byte) 0x47, 
			(byte) 0x5d, (byte) 0x42, (byte) 0x6A, (byte) 0xA2 };
	
	public AnnexFileCrypto()
	{
	}

	public static String cachedKey1 = "";
	public static String cachedKey2 = "";
	public static String cachedKey3 = "";

	/**
	 * Provides a built-in key, decrypted on first use and cached.
	 */
	public static String getCipherKey()
	{
		// decrypt returns null on any failure, so the cache can hold null; checking for both null
		// and empty makes later calls retry instead of keeping a failed result.
		if (cachedKey1 == null || cachedKey1.isEmpty())
		{
			try
			{
				cachedKey1 = new AnnexFileCrypto().decrypt("ke2dftB/AYNpWMscT7j3bep62NflpeafsOr1qQqZPWY=", "REPLACE_WITH_KEY");		
			}
			catch (Exception e)
			{
			}
		}
		return cachedKey1;
	}

	public static String getDefaultKey()
	{
		if (cachedKey3 == null || cachedKey3.isEmpty())
		{
			try
			{
				cachedKey3 = new AnnexFileCrypto().decrypt("W594b10XF/Gjtk/A7x4EaBkUyeBTOrayZ3cSnqGQ4wk=", "REPLACE_WITH_KEY");
			}
			catch (Exception e)
			{
			}
		}
		return cachedKey3;
	}

	/**
	 * Provides a built-in key, decrypted on first use and cached.
	 */
	public static String getKey()

	{
		if (cachedKey2 == null || cachedKey2.isEmpty())
		{
			try
			{
				cachedKey2 = new AnnexFileCrypto().decrypt("/1S/UEw5g6Uk84i4RxeFrRv/VafYzLuqGoYw6gHS6uA=", "REPLACE_WITH_KEY");
			}
			catch (Exception e)
			{
			}
		}
		return cachedKey2;
	}
	
	/**
	 * Returns false only when the file is missing, and true both when it had no marker, leaving it
	 * untouched, and when the marker was removed. fileFolder is joined to the temp name without a
	 * separator, so it must end with one.
	 */
	public static boolean stripMarkerFromFile(String filePathToDecrypt, String fileFolder) throws IOException
	{
		File annexFile = new File(filePathToDecrypt);
		if (!annexFile.exists())
			return false;
		
		InputStream is = new BufferedInputStream(new FileInputStream(annexFile));
        byte[] markerBuffer = new byte[7];
        OutputStream outputStream = null;
        try
        {
        is.read(markerBuffer, 0, markerBuffer.length);
        String markerString = new String(markerBuffer, "UTF-8");
        boolean isEncryptedFile = markerString.equals("$nsec1$");
        if (!isEncryptedFile)
        {	
        	is.close();
        	return true;
        }
        
        //If encrypted save to temp file then move it in place
        File tempAnnexFile = new File(fileFolder + "atteAnnexSec.tmp");
        if (tempAnnexFile.exists())
        	tempAnnexFile.delete();          
        
        tempAnnexFile.createNewFile();        
        
        outputStream = new FileOutputStream(tempAnnexFile);        
        byte[] byteArrayBuffer = new byte[1024*1];
        int byteRead = 0;
                
        // The first seven bytes were already consumed, so only the content after the marker
        // reaches the temp file.
        while((byteRead=is.read(byteArrayBuffer)) != -1) {
        	outputStream.write(byteArrayBuffer, 0, byteRead);            	
        }
        
        is.close();
        outputStream.flush();
        outputStream.close();
        
    	tempAnnexFile.setLastModified(annexFile.lastModified());//keep the original modification date
        annexFile.delete();
        
      	// renameTo can fail, for example across file systems; copyBack then writes the bytes to
      	// the deleted original's path.
      	if (tempAnnexFile.renameTo(annexFile))
      		return true;
      	return copyBack(tempAnnexFile, annexFile);
        }
        finally
        {
        	is.close();
        	if (outputStream != null)
        		outputStream.close();
        }
	}
	
	/**
	 * Strips the marker and Base64-decodes the rest as UTF-8, e.g. "$nsec1$aGk=" gives "hi";
	 * unmarked text is returned unchanged. If decoding throws, the text comes back without its
	 * marker, since text was already reassigned.
	 */
	public static String decodeMarkedString(String text)
	{
		if (text.startsWith("$nsec1$"))
		{
			text = text.substring(7, text.length());
			try
	        {
	            byte[] b = Base64.decodeBase64(text);
	            return new String(b,"utf-8");
	        }
	        catch (Exception ignored)
	        {
	        }			
		}			
		return text;
	}
	
	public static boolean addMarkerToFile(String filePathToDecrypt, String fileFolder) throws IOException
	{
		File annexFile = new File(filePathToDecrypt);
		if (!annexFile.exists())
			return false;
		
		InputStream is = new BufferedInputStream(new FileInputStream(annexFile));
        byte[] markerBuffer = new byte[7];
        // Marks the start so reset() can rewind after peeking at seven bytes; without it those
        // bytes would be missing after the new marker.
        is.mark(50);
        OutputStream outputStream = null;
        try
        {
        is.read(markerBuffer, 0, markerBuffer.length);
        String markerString = new String(markerBuffer, "utf-8");
        boolean isEncryptedFile = markerString.equals("$nsec1$");
        if (isEncryptedFile)
        {	
        	is.close();
        	return true;
        }
        is.reset();
        
        //Write the marker and the content to a temp file then move it in place
        File tempAnnexFile = new File(fileFolder + "atteAnnexSec.tmp");
        if (tempAnnexFile.exists())
        	tempAnnexFile.delete();          
        
        tempAnnexFile.createNewFile();        
        
        outputStream = new FileOutputStream(tempAnnexFile);
        
        outputStream.write("$nsec1$".getBytes("utf-8"));
        
        byte[] byteArrayBuffer = new byte[1024*1];
        int byteRead = 0;
                
        while((byteRead=is.read(byteArrayBuffer)) != -1) {
        	outputStream.write(byteArrayBuffer, 0, byteRead);            	
        }
        
        is.close();
        outputStream.flush();
        outputStream.close();
        
    	tempAnnexFile.setLastModified(annexFile.lastModified());//keep the original modification date
        annexFile.delete();
        
      	if (tempAnnexFile.renameTo(annexFile))
      		return true;
      	return copyBack(tempAnnexFile, annexFile);
        }
        finally
        {
        	is.close();
        	if (outputStream != null)
        		outputStream.close();
        }
	}
	
	/**
	 * Copies source over target, carries the modification time across and deletes source; stream
	 * errors propagate as IOException, otherwise it returns true.
	 */
	private static boolean copyBack(File source, File target) throws IOException
	{
		InputStream in = new FileInputStream(source);
		try
		{
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1)
					out.write(buffer, 0, read);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		target.setLastModified(source.lastModified());
		source.delete();
		return true;
	}
	
	public static String encodeWithMarker(String text)
	{
		// Empty text stays empty and marked text is returned as is, so repeated calls never encode
		// twice; "hi" becomes "$nsec1$aGk=", which decodeMarkedString turns back.
		if (text.isEmpty())
			return text;
		
		if (text.startsWith("$nsec1$"))
			return text;

		try
        {
            text = "$nsec1$" + Base64.encodeBase64String(text.getBytes("utf-8"));
        } catch (Exception ignored) {
        }
		return text;
	}

	/**
	 * Base64-decodes the input and deciphers it with toKeyBytes(key) and the shared IV; any
	 * exception, such as a wrong key or bad padding, yields null.
	 */
	public String decrypt(String encrypted, String key)
	{
		try
		{
			byte[] keyBytes = toKeyBytes(key);
			SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			byte[] original = cipher.doFinal(Base64.decodeBase64(encrypted));

			return new String(original, "utf-8");
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Inverse of decrypt: UTF-8 bytes are enciphered and returned as Base64, but every failure
	 * propagates instead of becoming null.
	 */
	public String encrypt(String text, String encryptionKey) throws UnsupportedEncodingException,
		InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
		IllegalBlockSizeException, NoSuchPaddingException
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		byte[] keyBytes = toKeyBytes(encryptionKey);;
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
		return Base64.encodeBase64String(cipher.doFinal(text.getBytes("utf-8")));
	}

	/**
	 * If the built-in key could not be decrypted, getCipherKey gives null and toKeyBytes falls
	 * back to its default bytes; any failure here gives an empty string.
	 */
	public static String encodePassword(String password)
	{
		try
		{
			return new AnnexFileCrypto().encrypt(password, getCipherKey());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public static String decodePassword(String encoded)
	{
		String password = new AnnexFileCrypto().decrypt(encoded, getCipherKey());
		// Maps decrypt's null to an empty string, so a failed decryption looks the same as an
		// empty password.
		return password == null ? "" : password;
	}

	/**
	 * Fits the key to 16 bytes: null or empty gives sixteen 'j' characters, longer keys keep their
	 * first 16 characters, shorter ones are padded with 'j', e.g. "abc" plus thirteen 'j'.
	 */
	public final byte[] toKeyBytes(String key) throws UnsupportedEncodingException
	{
		if (key == null || key.isEmpty())
			return new String("jjjjjjjjjjjjjjjj").getBytes("utf-8");

		int strLen = key.length();
		if (strLen == 16)
			return key.getBytes("utf-8");

		if (strLen > 16)
			return key.substring(0, 16).getBytes("utf-8");

		return padRight(key, 16, 'j').getBytes("utf-8");
	}
	
	/**
	 * Appends c until s has n characters, so padRight("ab", 4, 'j') gives "abjj"; null stays null
	 * and strings of length n or more come back unchanged.
	 */
	public final String padRight(String s, int n, char c) {
	    if (s == null)
	    	return null;

	    int strLen = s.length();
	    if (strLen >= n)
	    	return s;

	    for (int i = 0; i < (n - strLen); i++)
	    	s += c;

	    return s;
	}
}
