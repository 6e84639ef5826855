/*
 * Declares the crypto operations a provider must offer. These are turning cipher text, given as a
 * string or as bytes, back into plain bytes for a named algorithm, and turning bytes into cipher
 * bytes or text. Other operations seal a Serializable into an Object array and read sealed data
 * back, check a java.security SignedObject, and sign a stream. Most methods pass the JCA checked
 * exceptions straight to the caller, so callers must handle key store, padding, algorithm and I/O
 * failures themselves.
 */
package so.util.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.SignedObject;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;

public interface SOSpi {
   
   /**
    * Result of a signing run: the algorithm name, the X509 certificate of the signer and the
    * signature bytes.
    */
   interface Sign {
      String getAlgorith();
      X509Certificate getCertificate();
      byte[] sign();
   }
   /**
    * The two decript overloads differ only in how the cipher text arrives, as a string or as raw
    * bytes.
    */
   public byte[] decript(String cyphText, String algorithm) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, IOException;
   public byte[] decript(byte[] cyphText, String algorithm) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableKeyException, IllegalStateException, IllegalBlockSizeException, BadPaddingException, KeyStoreException, IOException;
   public byte[] encript(byte[] data, String algorithm) throws CertificateException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;
   public String encriptBase64(byte[] data, String algorithm) throws CertificateException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException;
   /**
    * Takes an Object array, the same type that createSealedObject returns, while the next overload
    * takes the javax.crypto SealedObject, its encoded parameters and the algorithm separately.
    */
   public Object getObject(Object[] sealedObject) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, IllegalStateException, IllegalArgumentException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnrecoverableKeyException, IOException, ClassNotFoundException;


   public Object getObject(SealedObject sealedObject, byte[] encodedParams, String algorithm) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, IllegalStateException, IllegalArgumentException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, UnrecoverableKeyException, IOException, ClassNotFoundException;
   public Object[] createSealedObject(Serializable object) throws KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, CertificateException;
   public Object[] createSealedObject(Serializable object, String algorithm) throws KeyStoreException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException, IllegalBlockSizeException, CertificateException;
   public  boolean verify(SignedObject so) throws InvalidKeyException, SignatureException;
   /**
    * Returns a Future, so the caller gets the Sign by calling get, which waits until signing of
    * the stream is done.
    */
   public Future<Sign> sign(String algo, InputStream data) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException, IOException;
}
