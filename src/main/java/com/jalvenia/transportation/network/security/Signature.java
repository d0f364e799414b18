package com.jalvenia.transportation.network.security;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@SuppressLint("NewApi")
public class Signature
{
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
    * Computes RFC 2104-compliant HMAC signature.
    * @param data
    * The data to be signed.
    * @param key
    * The signing key.
    * @return
    * The Base64-encoded RFC 2104-compliant HMAC signature.
    * @throws SignatureException
    * when signature generation fails
    */
    public static String calculateRFC2104HMAC(String data, String key) throws SignatureException
    {
        String result;
        try
        {
            SecretKeySpec signingKey;
            // get an hmac_sha1 key from the raw key bytes
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                // The key is encoded as UTF-16LE, so each character adds two bytes to the HMAC
                // key; a server must encode the same way or signatures will not match.
                signingKey = new SecretKeySpec(key.getBytes(Charset.forName("UTF-16LE")), HMAC_SHA1_ALGORITHM);
            }
            else
            {
                // Older platforms lack getBytes(Charset), so the charset name is passed instead;
                // both branches yield the same bytes.
                signingKey = new SecretKeySpec(key.getBytes(Charset.forName("UTF-16LE").name()), HMAC_SHA1_ALGORITHM);
            }

            // get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(data.getBytes(Charset.forName("UTF-8").name()));

            // base64-encode the hmac
            result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            // Any failure, including a null key or data, is rethrown as SignatureException with
            // only the message kept.
            throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
        }
        return result;
    }
}
