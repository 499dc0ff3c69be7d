/*
 * Drives one USB device over bulk endpoints. Init keeps the application context and UsbManager.
 * When no device is present or permission is missing, it registers mUsbReceiver for attach or
 * permission broadcasts and asks for permission. Connect then opens the first listed device, picks
 * bulk IN and OUT endpoints on interface 0 and claims it. Transmit runs a command/response
 * exchange, and DisConnect and Final release the interface and the receiver. All state is static,
 * so Init must run before Connect, and Connect must return 0 before Transmit or DisConnect.
 */
package com.bradevel.htclib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.HashMap;

public class OtgLib {
	 /**
	  * Private action carried by the PendingIntent, so the permission answer is delivered back to
	  * mUsbReceiver.
	  */
	 static final String ACTION_USB_PERMISSION = "com.bradevel.USB_PERMISSION";

    /**
     * Bulk endpoints picked by Connect and used by Transmit: IN for device-to-host reads, OUT for
     * host-to-device writes.
     */
    static UsbEndpoint epIn = null;
    static UsbEndpoint epOut = null;
    static UsbDeviceConnection connection = null;
    static UsbInterface intf = null;
    static UsbManager mManager = null;
    static PendingIntent mPermissionIntent = null;
    /**
     * Last permission answer seen by mUsbReceiver: -1 before any answer, 1 granted, 0 denied.
     */
    static int iDeviceAllowed = -1;
    public static Context context = null;
    
    /**
     * Copied verbatim into bytes 0 to 7 of each 31-byte command wrapper built in Transmit.
     */
    static final byte[] header = new byte[] { (byte)0x55, (byte)0x53, (byte)0x42, (byte)0x43, (byte)0x08, (byte)0xA0, (byte)0x6A, (byte)0x87 };
    
    /**
     * Prints each byte as two lowercase hex digits, masking to 0..255 so negative bytes print
     * correctly; for example {0x0A, (byte)0xFF} gives "0aff".
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
           sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }

    /**
     * Returns 0 once the interface is claimed, or a negative code naming the failed step: -1 no
     * device, -2 no permission (Init's request may still be pending), -5 no bulk IN/OUT pair, -6
     * open failed, -7 claim failed. Only the first entry of the device map is tried.
     */
    public static int Connect(String strPath)
    {
    	int iRet = -1;
    	
    	HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        if(deviceList.isEmpty())
        {
            HTLog.Log("OTGLIB", "NO DEVICE!");
            return -1;
        }
        
        UsbDevice device = (UsbDevice) deviceList.values().toArray()[0];
        
        if(!mManager.hasPermission(device))
        {
        	HTLog.Log("OTGLIB", "NO Permission!");
        	
        	return -2;
        }
        
        HTLog.Log("OTGLIB", "pid=" + device.getProductId() + ";vid=" + device.getVendorId());
        
        intf = device.getInterface(0);
      
        HTLog.Log("OTGLIB", "InterfaceClass=" + intf.getInterfaceClass() + ";InterfaceSubclass=" + intf.getInterfaceSubclass() + ";InterfaceProtocol=" + intf.getInterfaceProtocol());
        
        if(intf == null)
        {
        	HTLog.Log("OTGLIB", "getInterface NULL!");
        	
        	return -4;
        }

        // If several bulk endpoints share a direction, the last one found on the interface is
        // kept.
        for (int i = 0; i < intf.getEndpointCount(); i++)
            {
                UsbEndpoint end = intf.getEndpoint(i);
                if (end.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                {
                    if (end.getDirection() == UsbConstants.USB_DIR_OUT)
                        epOut = end;
                    else
                        epIn = end;
                }
            }

            // should have found endpoints by now, since this is a mass storage device
            if (epOut == null || epIn == null)
            {
                HTLog.Log("OTGLIB", "epOut=" + epOut + ":epIn=" + epIn);
                
            	return -5;
            }
            
        	HTLog.Log("OTGLIB", "OK epOut=" + epOut.toString() + ":epIn=" + epIn.toString());

            // enable USB connection
            connection = mManager.openDevice(device);
            
            if(connection == null)
            {
            	HTLog.Log("OTGLIB", "openDevice NULL!");
            	
            	return -6;
            }
            
            HTLog.Log("OTGLIB", "openDevice OK!");
            
            // Passing true forces any kernel driver off the interface; on failure the connection
            // is closed so no open handle remains.
            if(!connection.claimInterface(intf, true))
            {
            	
            	HTLog.Log("OTGLIB", "claimInterface ERROR!");
            	
                connection.close();
                return -7;
            }
            else
            {
            	HTLog.Log("OTGLIB", "claimInterface OK!");
            	
            	iRet = 0;
            }
    	
    	 
        return iRet;
    }
    
    /**
     * Relies on a prior successful Connect, since connection and intf are used without checks.
     */
    public static int DisConnect(  )
    {
        connection.releaseInterface(intf);
        connection.close();
        return 0;
    }
    
    /**
     * Pairs with the registration Init makes only in its no-device or no-permission paths.
     */
    public static void Final() {
    	
    	context.unregisterReceiver(mUsbReceiver);
    }
    
    public static void Init(Activity mainActivity) throws Exception
    {
    	Init((Context)mainActivity);
    }
    
    /**
     * Stores the application context rather than the caller's, so the static reference does not
     * tie up an Activity. If a permitted device is already attached, nothing is registered and
     * Connect can be called at once.
     */
    public static void Init(Context ctx) throws Exception
    {
    	context = ctx.getApplicationContext();
    	
    	mManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
    	
        HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
        if(deviceList.isEmpty())
        {
            HTLog.Log("OTGLIB", "NO DEVICE!");
            
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(mUsbReceiver, filter);
            
            return;
        }
        
        UsbDevice device = (UsbDevice) deviceList.values().toArray()[0];
        
        if(!mManager.hasPermission(device))
        {
        	HTLog.Log("OTGLIB", "NO Permission!");
        	

        	// The one-shot broadcast returns EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED to
        	// mUsbReceiver through the ACTION_USB_PERMISSION filter.
        	mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(mUsbReceiver, filter);
            mManager.requestPermission(device, mPermissionIntent);  
        }

    }
    
    /**
     * Handles two broadcasts: a permission result, recorded in iDeviceAllowed, and a device
     * attach, which repeats Init's permission request for the new device.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing grant extra defaults to true, so that case counts as allowed.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                        iDeviceAllowed = 1;
                        if(device != null){
                        	Log.d("OTGLIB", "permission allowed for device " + device);

                       }
                   } else {
                	   iDeviceAllowed = 0;
                       Log.e("OTGLIB", "permission denied for device " + device);
                   }
                }
            }
            else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if(!mManager.hasPermission(device))
                    {
                        HTLog.Log("OTGLIB", "NO Permission2!");

                    	mPermissionIntent = PendingIntent.getBroadcast(OtgLib.context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
                    	
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        // Adds the permission action by registering the same receiver again, so
                        // results of this request also reach onReceive.
                        OtgLib.context.registerReceiver(OtgLib.mUsbReceiver, filter);
                        mManager.requestPermission(device, mPermissionIntent); 
                    }
                }
            }
        }
    };
  
    /**
     * Sends ucSend and returns the device's reply payload, or null if any step fails. Six bulk
     * transfers run in order with timeout 0, which waits indefinitely: a command wrapper, ucSend
     * itself, a 13-byte status, a second wrapper asking for data, up to 512 data bytes, then
     * another status.
     */
    public static byte[] Transmit(byte[] ucSend)
    {

    	byte[] ucResp = new byte[512], send_cbw = new byte[31] ,recv_csw = new byte[13];
    	int send_len, recv_len;
    	
        // 复制命令头
    	System.arraycopy(header, 0, send_cbw, 0, 8);
    	// 后续长度
    	send_cbw[8] = (byte)(ucSend.length&0xFF);
    	// Bytes 8 to 11 hold ucSend.length little-endian; a 260-byte command gives 04 01 00 00.
    	send_cbw[9] = (byte)(ucSend.length>>8 & 0xFF);
    	send_cbw[10] = (byte)(ucSend.length>>16 & 0xFF);
    	send_cbw[11] = (byte)(ucSend.length>>24 & 0xFF);
    	// Flags byte 0 marks a host-to-device data stage, and byte 14 says 10 command bytes
    	// follow. Of those, bytes 15 and 16 are set and the rest are zeroed below.
    	send_cbw[12] = 0;
    	send_cbw[13] = 0;
    	send_cbw[14] = 10;
    	send_cbw[15] = (byte)0xFF;
    	send_cbw[16] = 2;
    	for(int i=17; i<send_cbw.length; i++)
    		send_cbw[i] = 0;
    	
	    HTLog.Log("OTGLIB", "send_cbw=" + byteArrayToHex(send_cbw) );

        // 发送报文头
	    send_len = connection.bulkTransfer(epOut, send_cbw, send_cbw.length, 0);

        if (send_len != 31) {
        	HTLog.Log("OTGLIB", "bulkTransfer1 send_len="+send_len );
        	return null;
        }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer1 OK!" );
        }

        // 发送报文
	    send_len = connection.bulkTransfer(epOut, ucSend, ucSend.length, 0);

        if (send_len != ucSend.length)  {
        	HTLog.Log("OTGLIB", "bulkTransfer2 send_len="+send_len + ";cmdlen=" + ucSend.length);
        	return null;
        }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer2 OK!" );
        }
        // 接收报文头（Command Status Wrapper) CSW
        // typedef struct _CommandStatusWrapper {
        // DWORD           dCSWSignature;//0x53425355
        // DWORD           dCSWTag;//T
        // DWORD           dCSWDataResiue;//数据剩余
        // BYTE            bCSWStatus;//状态
        //}CommandStatusWrapper;
	    recv_len = connection.bulkTransfer(epIn, recv_csw, recv_csw.length, 0);         
	    // Byte 12 of the status wrapper is its result code; any value but 0 aborts the exchange.
	    if (recv_len != recv_csw.length || recv_csw[12] != 0) {
        	HTLog.Log("OTGLIB", "bulkTransfer3 recv_len="+recv_len + ";recv_csw[12]=" + recv_csw[12]);
	    	return null;
	    }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer3 OK!recv_csw[12]=" + recv_csw[12]);
        }       
        
    	// Reuses the first wrapper to fetch the reply: length 512 (byte 9 = 2, so 0x0200), flags
    	// 0x80 for a device-to-host stage, and byte 16 changed from 2 to 3.
    	send_cbw[8] = 0;
    	send_cbw[9] = 2;
    	send_cbw[10] = 0;
    	send_cbw[11] = 0;
    	send_cbw[12] = (byte)0x80;
    	send_cbw[16] = 3;
    	
    	HTLog.Log("OTGLIB", "send_cbw=" + byteArrayToHex(send_cbw) );
    	
	    send_len = connection.bulkTransfer(epOut, send_cbw, send_cbw.length, 0);         
	    if (send_len != send_cbw.length) {
        	HTLog.Log("OTGLIB", "bulkTransfer4 send_len="+send_len );
	    	return null;
	    }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer4 OK!");
        }       
	    
	    
	    recv_len = connection.bulkTransfer(epIn, ucResp, ucResp.length, 0);         
	    // Any non-negative count passes here; the length prefix checked below decides how much of
	    // ucResp is returned.
	    if (recv_len < 0) {
        	HTLog.Log("OTGLIB", "bulkTransfer5 send_len="+send_len );
	    	return null;
	    }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer5 OK!");
        }       

        // 接收报文头（Command Status Wrapper) CSW
        // typedef struct _CommandStatusWrapper {
        // DWORD           dCSWSignature;//0x53425355
        // DWORD           dCSWTag;//T
        // DWORD           dCSWDataResiue;//数据剩余
        // BYTE            bCSWStatus;//状态
        //}CommandStatusWrapper;
	    recv_len = connection.bulkTransfer(epIn, recv_csw, recv_csw.length, 0);         
	    if (recv_len != recv_csw.length || recv_csw[12] != 0) {
        	HTLog.Log("OTGLIB", "bulkTransfer6 recv_len="+recv_len + ";recv_csw[12]=" + recv_csw[12]);
	    	
	    	return null;
	    }
        else
        {
        	HTLog.Log("OTGLIB", "bulkTransfer6 OK!recv_csw[12]=" + recv_csw[12]);
        }       
        
	    int outlen = 0;
		// Reply layout: byte 0 must be 0, bytes 1 and 2 hold a big-endian length, then the payload
		// follows.
		if (ucResp[0] != '\0') {
	    	HTLog.Log("OTGLIB", "ucResp[0] != 0! =" + ucResp[0]);
	    	
            return null;
        }else{
        	HTLog.Log("OTGLIB", "ucResp[0] = 0!");
        		
            // For example, bytes 1 and 2 of 0x01 0x04 give 1*256 + 4 = 260.
            outlen = ((ucResp[1]&0xFF) * 256) + (ucResp[2]&0xFF);
            if (outlen < 2){
            	HTLog.Log("OTGLIB", "outlen < 2!");
            	
            	return null;
            }
            
            // Caps the length at 509 so the copy from offset 3 stays inside the 512-byte buffer;
            // lengths below 2 were already rejected.
            if (outlen > ucResp.length - 3){
            	HTLog.Log("OTGLIB", "outlen too large! =" + outlen);
            	
            	return null;
            }
            
            
        	HTLog.Log("OTGLIB", "outlen=" + outlen);
            
            byte[] ret = new byte[outlen];
            System.arraycopy(ucResp, 3, ret, 0, outlen);
            
            return ret;
        }
    }
	 

}
