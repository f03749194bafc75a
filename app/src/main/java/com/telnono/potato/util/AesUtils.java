/*
 * Converts between bytes and lowercase hex text, and wraps javax.crypto AES so that aesEncrypt
 * returns hex ciphertext and aesDecrypt takes that hex back to text. Both cipher methods build the
 * key and IV from the same charset name. They pass the IV only when the transformation string
 * contains CBC, so a round trip needs the same key, IV, charset and transformation on both sides.
 */
package com.telnono.potato.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    public static String byte2HexString(byte[] bytes){
        char hexDigits[] = "0123456789abcdef".toCharArray();
        char[] hexDigChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0–255, so -1 becomes 255 and prints as
            // ff instead of indexing out of range.
            int v = bytes[j] & 0XFF;
            hexDigChars[j * 2] = hexDigits[v >>> 4];
            hexDigChars[j * 2 + 1] = hexDigits[v & 0XF];
        }
        return new String(hexDigChars).replace(" ","");
    }
    public static byte[] hexString2Byte(String hexString){
        // Spaces and # are stripped first, so "0a ff" becomes {10, -1}. An odd leftover character
        // is dropped by the length/2 division, and a pair that fails to parse leaves that byte at
        // 0.
        hexString = hexString.replace(" ","").replace("#","");
        byte[] b =new byte[hexString.length() / 2];
        for (int i = 0;i < b.length;i++) {
            try {
                b[i] = (byte) (Integer.parseInt(hexString.substring(i*2, i*2+2),16)&0XFF);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return b;
    }
    /**
     * AES加密
     * @param data 加密数据
     * @param code 编码
     * @param cipherTransformation 描述
     * @param key KEY
     * @param iv iv
     */
    public static String aesEncrypt(String data,String code,String cipherTransformation,String key, String iv)throws Exception {
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        byte[] raw = key.getBytes(code);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(code));
        // Any other mode is initialized with the key alone, and iv goes unused.
        if(cipherTransformation.contains("CBC")){
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        }else{
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        }
        byte[] encrypted = cipher.doFinal(data.getBytes(code));
        return byte2HexString(encrypted);
    }

    /**
     * AES解密
     * @param data 加密数据
     * @param code 编码
     * @param cipherTransformation 描述
     * @param key KEY
     * @param iv iv
     */
    public static String aesDecrypt(String data,String code,String cipherTransformation,String key, String iv) throws Exception{
        byte[] raw = key.getBytes(code);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(cipherTransformation);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv.getBytes(code));
        if(cipherTransformation.contains("CBC")){
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        }else{
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        }
        byte[] decrypted = cipher.doFinal(hexString2Byte(data));
        return new String(decrypted,code);
    }
}
