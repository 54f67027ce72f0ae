package com.bradato.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * <p> Encrypts and decrypts property values and checks signatures against
 * the embedded public key. </p>
 *
 */
public class EncryptionUtils {

    public static final String SIGNING_ALGORITHM = "";
    public static final String SIGNING_PROVIDER = "SunRsaSign";

    private static Cipher ecipher;
    private static Cipher dcipher;
    private static PublicKey pubKey;

    // Secret key for the DES ciphers

    private static final String DES_KEY = "";

    private static final String PUBLIC_KEY_STRING = "";
        

    static {
    	
		try {
			byte[] desKeyData = IOUtils.getBytes(DES_KEY);
	    	DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
	        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
	        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);		
			ecipher = Cipher.getInstance("DES");
			dcipher = Cipher.getInstance("DES");
			ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
			dcipher.init(Cipher.DECRYPT_MODE, secretKey);
	        
			// Setup the public key
	        byte[] encKey = base64decode(PUBLIC_KEY_STRING);
	        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);
	        KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
	        pubKey = rsaKeyFactory.generatePublic(pubKeySpec);
			
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException("Illegal encryption algorythm");
        } catch (NoSuchPaddingException e) {
            throw new IllegalArgumentException("No Such Padding");
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException("Invalid Key Spec");
        } catch (InvalidKeyException e) {
        	throw new IllegalArgumentException("Invalid Key Generated ");
        }
    }
    
    /**
     * Encrypt the input.
     */
    public static synchronized String encrypt(String input) {
        try {
            byte[] utf8 = input.getBytes("UTF8");
            byte[] enc = ecipher.doFinal(utf8);
            return base64Encode(enc);
        } catch (Exception e) {
        	throw new IllegalArgumentException("Error encrypting string", e);
        }		
    }

    public static final String DECRYPT_PATTERN_STR = "";
    public static final Pattern DECRYPT_PATTERN = Pattern.compile(DECRYPT_PATTERN_STR);
    
    /**
     * Decrypt the input if it looks like an encrypted value.
     */
    public static String decryptPropertyValue(String input) {
    	if (input==null)
    		return null;
    	// look for the pattern for an encrypted string
    	if(input.matches(DECRYPT_PATTERN_STR)) {
    		// this input has values that should be decrypted
    		return EncryptionUtils.decrypt(input.substring(2, input.length() -1));
    	}
    	else
    		return input;
    }
    
    /**
     * Decrypt the input.
     */
    public static synchronized String decrypt(String input) {
        try {
            byte[] utf8 = dcipher.doFinal(base64decode(input));
            return new String(utf8, "UTF8");
        } catch (Exception e) {	    	
	    	//on sunos an empty input fails to decrypt; treat it as an empty value
	    	if (input!=null && input.length()==0 && IOUtils.getOSFamily().equals("sunos"))
	    		return "";
            throw new IllegalArgumentException("Error decrypting string", e);
        }		
    }

    /**
     * Base64 decode a String.
     */
    public static byte[] base64decode(String input) {
    	try {
			return Base64.decodeBase64(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }

    /**
     * Base64 encode a byte array.
     */
    public static String base64Encode(byte[] input) {
    	try {
			return new String(Base64.encodeBase64(input, false), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
    }
    
    /**
     * Checks a digital signature using the embedded public key.
     */
    public static boolean checkSignature(String signature, String input) {
		try {
	    	Signature sign = Signature.getInstance(SIGNING_ALGORITHM, SIGNING_PROVIDER);
	    	sign.initVerify(pubKey);
	    	sign.update(input.getBytes("UTF-8"));
	    	return sign.verify(new Base64().decode(signature.getBytes("UTF-8")));
		} catch (Exception e) {
        	throw new IllegalArgumentException("Error checking signature", e);
		}
    }
    
    /**
     * Return a hex-encoded md5 of the input.
     */
    public static String md5(String data) {
        return DigestUtils.md5Hex(data);
    }
}
