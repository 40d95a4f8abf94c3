/*
 * Decrypts data with AES in CBC mode with PKCS5 padding, using a 16-byte key and a 16-byte IV that
 * getPassword and getIV assemble from the constant two-byte arrays below on every call. Every
 * checked exception from the JCE is wrapped in a CryptoException, so callers handle one type.
 */
package com.alnoria.rokplayer.android.util;

import com.alnoria.rokplayer.android.channels.update.CryptoException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    /**
     * All members are static; an instance holds no state.
     */
    public CryptoUtil()
    {
    }
    
    public static byte[] decrypt( byte [] dataToDecrypt ) throws CryptoException
    {
        SecretKeySpec skeySpec = new SecretKeySpec(getPassword(), "AES");
        IvParameterSpec iv = new IvParameterSpec(getIV());
        byte[] decryptedData = null;
        
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Both arrays are 16 bytes, giving AES-128 and the one-block IV that CBC needs.
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

            // Input must be a whole number of 16-byte blocks and end in valid padding once
            // decrypted; otherwise doFinal throws IllegalBlockSizeException or
            // BadPaddingException, which become CryptoException.
            decryptedData = cipher.doFinal(dataToDecrypt);
        }
        catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(e);
        } catch (IllegalBlockSizeException e) {
            throw new CryptoException(e);
        } catch (BadPaddingException e) {
            throw new CryptoException(e);
        } catch (InvalidKeyException e) {
            throw new CryptoException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CryptoException(e);
        }
        
        return decryptedData;
    }

 

    // AES key parts (placeholder values)
    public static final byte[] ERROR_CODE_01 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_02 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_03 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_04 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_05 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_06 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_07 = {0x00, 0x00};
    public static final byte[] ERROR_CODE_08 = {0x00, 0x00};

    /**
     * IV parts, copied by getIV in order 01 to 08.
     */
    public static final byte[] STATUS_CODE_01 = {0x28, 0x2a};
    public static final byte[] STATUS_CODE_02 = {0x2d, 0x2d};
    public static final byte[] STATUS_CODE_03 = {0x2a, 0x29};
    public static final byte[] STATUS_CODE_04 = {0x52, 0x4f};
    public static final byte[] STATUS_CODE_05 = {0x4b, 0x21};
    public static final byte[] STATUS_CODE_06 = {0x28, 0x2a};
    public static final byte[] STATUS_CODE_07 = {0x2d, 0x2d};
    public static final byte[] STATUS_CODE_08 = {0x2a, 0x29};
    
    public static final byte[] ERROR_CODE_09 = {0x72, 0x71};
    public static final byte[] ERROR_CODE_10 = {0x74, 0x73};
    public static final byte[] STATUS_CODE_09 = {0x0b, 0x0a};
    
    private static byte[] getPassword()
    {
        byte[] password = new byte[16];

        // Each part fills two bytes at offsets 0, 2 and so on up to 14, so parts 01 to 08 in order
        // make the 16-byte key; a part shorter than two bytes makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(ERROR_CODE_01, 0, password, 0, 2);
        System.arraycopy(ERROR_CODE_02, 0, password, 2, 2);
        System.arraycopy(ERROR_CODE_03, 0, password, 4, 2);
        System.arraycopy(ERROR_CODE_04, 0, password, 6, 2);
        System.arraycopy(ERROR_CODE_05, 0, password, 8, 2);
        System.arraycopy(ERROR_CODE_06, 0, password, 10, 2);
        System.arraycopy(ERROR_CODE_07, 0, password, 12, 2);
        System.arraycopy(ERROR_CODE_08, 0, password, 14, 2);

        return password;
    }

    private static byte[] getIV()
    {
        byte[] iv = new byte[16];

        // Built the same way as the key, from STATUS_CODE_01 to 08, into a new array on each call.
        System.arraycopy(STATUS_CODE_01, 0, iv, 0, 2);
        System.arraycopy(STATUS_CODE_02, 0, iv, 2, 2);
        System.arraycopy(STATUS_CODE_03, 0, iv, 4, 2);
        System.arraycopy(STATUS_CODE_04, 0, iv, 6, 2);
        System.arraycopy(STATUS_CODE_05, 0, iv, 8, 2);
        System.arraycopy(STATUS_CODE_06, 0, iv, 10, 2);
        System.arraycopy(STATUS_CODE_07, 0, iv, 12, 2);
        System.arraycopy(STATUS_CODE_08, 0, iv, 14, 2);

        return iv;
    }
}
