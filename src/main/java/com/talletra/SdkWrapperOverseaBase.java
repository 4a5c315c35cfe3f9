/*
 * Lets Unity code pick a phone contact. selectContactPhone opens the system contact picker on the
 * UI thread under ACT_CODE_SELECT_PHONE. onActivityResult passes every result to the base class
 * first, then reads the chosen contact's name and first phone number. It normalises the number to
 * E.164 by network country, URL-encodes both and sends "phone,name" to Unity. The shared static
 * sContext falls back to UnityPlayer.currentActivity when unset.
 */
package com.talletra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dw.util.DWLogger;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

//海外渠道接口/海外发布
public class SdkWrapperOverseaBase extends SdkWrapperBase {

	public static final String TAG = "SdkWrapperOverseaBase";
	
	/**
	 * Returns E.164 form, e.g. "+14155550123", when the number is valid for the region. Returns ""
	 * for empty or invalid input. Returns the bare digits (and a leading '+') when no region is
	 * known or parsing throws. An empty countryCode falls back to the network country.
	 */
	private static String formatE164Number(final String countryCode, String phoneNumber) {
		if(TextUtils.isEmpty(phoneNumber)) {
			return "";
		}
		
		String formatedNumber = "";
		
		String mInputCountryCode = countryCode;
		
		// Only an empty countryCode triggers the network lookup; without an activity the code
		// stays empty and the stripped digits are returned unparsed.
		if(sContext != null && TextUtils.isEmpty(mInputCountryCode)) {
			TelephonyManager telephonyManager = (TelephonyManager)sContext.getSystemService(Context.TELEPHONY_SERVICE);
			// getNetworkCountryIso gives a code such as "us", upper-cased here to "US" for
			// PhoneNumberUtil.parse.
			mInputCountryCode = telephonyManager.getNetworkCountryIso().toUpperCase();
		}
		
		// remove non-numeric characters
		StringBuffer stringBuffer = new StringBuffer();
		
		// A leading '+' is kept, so such a number is parsed as an international one rather than
		// against the region.
		for (int i = 0; i < phoneNumber.length(); i++) {
			char character = phoneNumber.charAt(i);
			if ((character >= '0' && character <= '9') || (character == '+' && stringBuffer.length() == 0)) {
				stringBuffer.append(character);
		    }
		}
		String sphoneNumberStripped = stringBuffer.toString();
		formatedNumber = sphoneNumberStripped;
		
		if(!TextUtils.isEmpty(mInputCountryCode)) {
			try {
				PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
				
				Phonenumber.PhoneNumber phoneNumberObj = phoneNumberUtil.parse(sphoneNumberStripped, mInputCountryCode);
				if(phoneNumberUtil.isValidNumber(phoneNumberObj)) {
					formatedNumber = phoneNumberUtil.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);
				} else {
					//电话格式化失败
					formatedNumber = "";
				}

			} catch(Exception e) {
				// On a parse exception formatedNumber still holds the stripped digits, which is
				// what gets returned.
				DWLogger.error(TAG,  "formatE164Number() Caught: " + e.getMessage(), e);
				e.printStackTrace();
			}
		}

		return formatedNumber;
	}	
	
	/**
	 * Returns {display name, phone}, each "" if not found; null only when the first query yields
	 * no cursor.
	 */
	private static String[] getPhoneContacts(Uri uri, Context context) {
		String[] contact = new String[]{"", ""};

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// get name
				contact[0] = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				
				// get phone number
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				// Looks up the phone rows for the picked contact's id and uses only the first
				// number found.
				Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id, null, null);
				
				if(phoneCursor != null) {
					if(phoneCursor.moveToFirst()) {
						String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						
						//按网络所在国家格式化电话号码
						phoneNumber = formatE164Number("", phoneNumber);
						
						contact[1] = phoneNumber;
					} else {
						DWLogger.error(TAG, TAG + ".getPhoneContacts() ContactsContract.CommonDataKinds.Phone.NUMBER is null!");
					}
					phoneCursor.close();
				}
			}
			cursor.close();
		} else {
			return null;
		}
		return contact;
	}
	
	public static void selectContactPhone() {	
		DWLogger.debug(TAG, TAG + ".selectContactPhone() ");
		
		if(sContext == null) {
			sContext = UnityPlayer.currentActivity;
		}
		
		if(sContext != null) {
			// The picker runs on the UI thread; its result comes back through onActivityResult
			// with ACT_CODE_SELECT_PHONE.
			sContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
						sContext.startActivityForResult(intent, ACT_CODE_SELECT_PHONE);
					} catch(Exception e) {
						// If starting the picker throws, the error is only printed and Unity gets
						// no callback.
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DWLogger.debug(TAG, TAG + ".onActivityResult() " + requestCode + " " + resultCode + " " + data);
		if(sContext == null) {
			sContext = UnityPlayer.currentActivity;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
		// The base class has already seen the result before this return.
		if(resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		
		switch(requestCode) {
			// 选择联系人
			case ACT_CODE_SELECT_PHONE: 
			{
				// A missing result intent ends here, so Unity receives no callback for this pick.
				if(data == null) {
					DWLogger.error(TAG, "onActivityResult ACT_CODE_SELECT_CONTACT data is null!");
					return;
				}
				
				try {
					// If the contact lookup returns null, phone and name stay "" and Unity
					// receives just ",".
					String[] contact = getPhoneContacts(data.getData(), sContext);
					String phone = new String("");
					String name = new String("");
					if(contact != null && contact.length >= 2) {
						try {
							// Encoding turns commas into %2C so the one comma in the payload stays
							// the separator; e.g. "Ann Lee" and "+14155550123" give
							// "%2B14155550123,Ann+Lee".
							name = URLEncoder.encode(contact[0], "UTF-8");
							phone = URLEncoder.encode(contact[1], "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					// Status 0 is sent whenever the lookup completes; an exception from it ends
					// without any callback.
					Unity3DCallback.unity3dCallback("select_contact_phone_cb", 0, phone + "," + name);
					
				} catch(Exception e) {
					e.printStackTrace();
					return;
				}
			}
		}
	}
	
}
