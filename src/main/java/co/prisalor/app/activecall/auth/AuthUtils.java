/*
 * Encrypts bytes with AES in GCM mode through the SpongyCastle lightweight API and returns the
 * output as a string via EncodingUtils. It keeps no state; each call builds a new cipher. The key
 * must be 16, 24 or 32 bytes for AES.
 */
package co.prisalor.app.activecall.auth;

import co.prisalor.utils.EncodingUtils;

import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;

public class AuthUtils
{
    // AES-GCM encryption with a 128-bit tag; returns the encoded ciphertext
    public static String encryptAesGcm(byte[] key, byte[] nonce, byte[] associatedData,
        byte[] plaintext) throws InvalidCipherTextException
    {
        AEADParameters aeadParameters = new AEADParameters(
            new KeyParameter(key),
            128,
            nonce,
            associatedData);

        GCMBlockCipher aes = new GCMBlockCipher(new AESFastEngine());
        aes.init(true, aeadParameters);
        // For encryption the output size is the plaintext length plus the 16-byte tag, so r holds
        // the ciphertext followed by the tag.
        byte[] r = new byte[aes.getOutputSize(plaintext.length)];
        // processBytes returns the count it wrote, so doFinal appends the remaining bytes and the
        // tag at that offset.
        aes.doFinal(r, aes.processBytes(plaintext, 0, plaintext.length, r, 0));

        return EncodingUtils.encode(r);
    }
}
