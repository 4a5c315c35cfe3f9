/*
 * Builds order identifiers. getOrderId packs four ints through ByteUtils.toHH, copying four bytes
 * from each into 16 bytes. Bytes2HexString then writes every byte as two uppercase hex digits, so
 * the id has 32 characters.
 */
package com.talletra;

public class OrderUtils {

	/**
	 * Appends the last three characters of id to prefix; id must have at least three characters or
	 * substring throws.
	 */
	public static String getCharId(String prefix, String id){
		return prefix + id.substring(id.length() - 3);
	}

	public static String getOrderId(int serviceId, int senceId, int timeoutMinute){
		// The cast keeps only the low 32 bits of the millisecond clock, so this value wraps and
		// can be negative.
		int nowTime = (int)System.currentTimeMillis();
		byte[] serviceId_byte = ByteUtils.toHH(serviceId);
		byte[] senceId_byte = ByteUtils.toHH(senceId);
		byte[] nowTime_byte = ByteUtils.toHH(nowTime);
		byte[] timeoutMinute_byte = ByteUtils.toHH(timeoutMinute);
		
		byte[] ret = new byte[16];
		
		int index = 0;
		System.arraycopy(serviceId_byte, 0, ret, index, 4);
		index+=4;
		System.arraycopy(senceId_byte, 0, ret, index, 4);
		index+=4;
		System.arraycopy(nowTime_byte, 0, ret, index, 4);
		index+=4;
		System.arraycopy(timeoutMinute_byte, 0, ret, index, 4);
		
		return Bytes2HexString(ret);
	}
	
	// 输入字节数组，返回16进制数表示的字符串  
    public static String Bytes2HexString(byte[] b) {  
        String ret = "";  
        for (int i = 0; i < b.length; i++) {  
            // Masking with 0xFF maps a negative byte to 0–255, e.g. -1 gives "ff" and then "FF";
            // one-digit values are padded, so 10 becomes "0A".
            String hex = Integer.toHexString(b[i] & 0xFF);  
            if (hex.length() == 1) {  
                hex = '0' + hex;  
            }  
            ret += hex.toUpperCase();  
        }  
        return ret;  
    }
    
    public static void main(String[] args){
    	String orderId = getOrderId(108, 999, 11);
    	System.out.println(orderId);
    }
	
}
