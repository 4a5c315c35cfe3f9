/*
 * Works out the app's channel name and numeric channel id, and loads SDK settings (cp id, game id,
 * app key and secret, WxAppId, push key) from the channel_info.xml asset. init rebuilds the
 * reverse map from channel code to id out of the forward table, then copies each recognised node's
 * value into a static field. getChannelName reads a cached name or the manifest meta-data
 * my_channel and falls back to "normal". getChannelId looks that name up in the reverse map, or
 * derives a number from its characters and stores it in both maps. Call init first, since the
 * reverse map is empty until then and even listed names would get a derived number.
 */
package com.talletra;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.dw.util.DWLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ChannelInfoMgr {
	private static final String TAG = "ChannelInfoMgr";

	/**
	 * Set true only when init gets through channel_info.xml without a caught exception.
	 */
	private static boolean m_bIsInit = false;

	/**
	 * Each setting starts as "1" and keeps that value when the asset lacks the matching key or
	 * init fails.
	 */
	private static String m_strCpId = "1";
	private static String m_strGameId = "1";
	private static String m_strAppKey = "1";
	private static String m_strAppSecret = "1";
	private static String m_strWxAppId = "1";
	private static String m_strChannelId = "1";
	private static String m_strPushAppKey = "1";

	/**
	 * Cache for getChannelName; once non-empty it is returned without reading the manifest.
	 */
	public static String sMyChannelName;
	// channel id 与hj channel的map影射
	public static final HashMap<String, String> channelIdToHJChannelCodeMap = new HashMap<String, String>(){
		private static final long serialVersionUID = 1L;
		{
			put("5", "test");
			put("1806", "alyx");
			put("1106", "gosdk");
			put("1400", "turkey_and");
			put("1301", "uc");
			put("1130", "360");
			put("1103", "baidu");
			put("1104", "mi");
			put("1105", "wdj");
			put("1111", "anzhi");
			put("1119", "dangle");
			put("1117", "oppo");
			put("1109", "vivo");
			put("1118", "mzw");
			put("1110", "ewan");
			put("1201", "kugou");
			put("1128", "lenovo");
			put("1125", "am");
			put("1115", "huawei");
			put("1114", "sy37");
			put("1140", "mz");
			put("1116", "yyh");
			put("1202", "qq");
			put("1203", "wx");
			put("1204", "pptv");
			put("1205", "gfan");
			put("1206", "ks");
			put("1207", "pps");
			put("1208", "sogou");
			put("1209", "snail");
			put("1210", "ppw");
			put("1211", "youxin");
			put("1122", "coolpad");
			put("1212", "xmw");
			put("1107", "m4399");
			put("1213", "letv");
			put("1214", "anzhuoapk");
			put("1113", "youku");
			put("1215", "xxzhushou");
			put("1216", "toutiao");
			put("1217", "ouwan");
			put("1218", "baofeng");
			put("1219", "kpzs");
			put("1220", "caohua");
			put("1221", "sina");
			put("1222", "zhuoyi");
			put("1223", "ccplay");
			put("1224", "anfan");
			put("1225", "yxgames");
			put("1226", "paojiao");
			put("1227", "52tt");
			put("1123", "htc");
			put("1228", "49you");
			put("1229", "youmi");
			put("1230", "ndou");
			put("1231", "yq");
			put("1232", "haima_a");
			put("1233", "itools_a");
			put("1101", "gaea");
			put("1102", "gaeas");
			put("1234", "tencent_ysdk");
			put("1235", "play_cn");
			put("1236", "swjoy");
			put("1132", "yy");
			put("1237", "feihuo");
			put("1238", "qmzs");
			put("1239", "foryishi");
			put("1240", "linnyou");
			put("1241", "hupu");
			put("1242", "liebao");
			put("1243", "muzhi91");
			put("1244", "xl");
			put("1245", "anqu");
			put("1246", "migu");
			put("1247", "qmyx");
			put("1248", "kuaifazs");
			put("1249", "nhdz");
			put("1250", "bilibili");
			put("1251", "samsung");
			put("1252", "ksyun");
			put("1253", "iapppay");
			put("1254", "kuaikan");
			put("1", "normal");
			put("3", "haiwai_normal");
			put("1108", "wifikey");
			put("1500", "sw_and");
			put("2001", "sw_pc");
		}
	};
	/**
	 * Empty until init fills it; getChannelId also adds derived names here.
	 */
	public static final HashMap<String, String> hjChannelCodeToChannelIdMap = new HashMap<String, String>();

	public static String getAppKey() {
		return m_strAppKey;
	}

	public static String getAppSecret() {
		return m_strAppSecret;
	}

	public static int getChannelId(Object contextObj) {
		DWLogger.debug("SdkWrapperBase", "channelMgr.getChannelId");

		String chn = getChannelName();

		// Known or earlier derived names return the stored id; a stored value that is not a number
		// prints a stack trace and yields 0.
		if (hjChannelCodeToChannelIdMap.containsKey(chn)) {
			String channel = hjChannelCodeToChannelIdMap.get(chn);
			int channelId = 0;
			try{
				channelId = Integer.parseInt(channel);
			}catch(Exception e){
				e.printStackTrace();
			}
            return channelId;
		}

		// 这是渠道号的产生方法，一定不能轻易变！
		int nRet = 0;
		int i;
		// Uses at most the first eight characters, shifting left 4 bits before adding each char
		// code, e.g. "ab" gives 97, then 97<<4 + 98 = 1650. Char codes are wider than 4 bits, so
		// neighbouring characters overlap, and eight characters can carry into the sign bit and
		// give a negative id.
		for(i=0 ; i<chn.length() && i<8; i++) {
			nRet <<= 4;
			nRet += chn.charAt(i);
		}
		String c = String.format("%d", nRet);
		// Stores the derived id both ways, so later calls for this name take the lookup path
		// above.
		hjChannelCodeToChannelIdMap.put(chn, c);
		channelIdToHJChannelCodeMap.put(c, chn);
		return nRet;
	}

	public static String getChannelId() {
		// Same as the int overload, which never reads its argument.
		return "" + getChannelId(null);
	}

	public static String getChannelName() {
		DWLogger.debug("SdkWrapperBase", "channelMgr.getChannelName " + sMyChannelName);
		if(sMyChannelName != null && sMyChannelName.length() >0) return sMyChannelName;

		Activity context = SdkWrapperBase.sContext;
		if(context !=null) {
			ApplicationInfo appInfo=null;
			try {
				// If the package is not found, appInfo stays null and the method falls through to
				// "normal".
				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if(appInfo!=null) {
				if(appInfo.metaData!=null){
					String channelName = appInfo.metaData.getString("my_channel");
					// A purely numeric meta-data value is stored as an integer, so getString
					// returns null and getInt is tried; 0 or a negative value counts as absent.
					if(channelName==null) {
						int channelNum = appInfo.metaData.getInt("my_channel");
						if(channelNum>0) {
							channelName = String.format("%d", channelNum);
						}
					}
					if(channelName!=null && channelName.length()>0) {
						// Only a manifest name is cached; the "normal" fallback is not, so later
						// calls read the manifest again.
						sMyChannelName = channelName;
						return channelName;
					}
				}
			}
		}
		return "normal";
	}

	public static String getCpId() {
		return m_strCpId;
	}

	public static String getGameId() {
		return m_strGameId;
	}

	public static String getPushAppKey() {
		return m_strPushAppKey;
	}

	public static String getWxAppId() {
		return m_strWxAppId;
	}

	public static void init(Activity context) {

		// Clears and rebuilds from the forward table, which also holds any ids getChannelId
		// derived before, so they survive re-init.
		hjChannelCodeToChannelIdMap.clear();
		Iterator iter = channelIdToHJChannelCodeMap.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (java.util.Map.Entry) iter.next();
			Object key = entry.getKey();
			Object val = entry.getValue();
			hjChannelCodeToChannelIdMap.put((String) val, (String) key);
		}

		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			AssetManager assetManager = context.getAssets();
			// A missing asset throws IOException, caught below, which leaves the defaults in place
			// and m_bIsInit false.
			InputStream inputStream = assetManager.open("channel_info.xml");
			Document document;
			try {
				document = documentBuilder.parse(inputStream);
			} finally {
				// Closes the stream even when parsing throws.
				inputStream.close();
			}
			NodeList nList = document.getElementsByTagName("node");
			DWLogger.debug(TAG, "count:" + nList.getLength());
			for(int i =0;i<nList.getLength();i++) {
				Node node = nList.item(i);
				NamedNodeMap att = node.getAttributes();
				// Nodes without a key attribute and unknown keys are skipped; a later node with
				// the same key overwrites an earlier one. A recognised key with no value attribute
				// makes getNamedItem return null, and the resulting NullPointerException is not
				// among the exceptions caught below.
				Node attNode = att.getNamedItem("key");
				if(attNode!=null) {
					if(attNode.getNodeValue().equals("ChannelId")) {
						m_strChannelId = att.getNamedItem("value").getNodeValue(); 
						DWLogger.debug(TAG, "m_strChannelId:" + m_strChannelId);
					}else if(attNode.getNodeValue().equals("CpId")) {
						m_strCpId = att.getNamedItem("value").getNodeValue();
						DWLogger.debug(TAG, "m_strCpId:" + m_strCpId);
					}else if(attNode.getNodeValue().equals("GameId")) {
						m_strGameId = att.getNamedItem("value").getNodeValue();
						DWLogger.debug(TAG, "m_strGameId:" + m_strGameId);
					}else if(attNode.getNodeValue().equals("AppKey")) {
						m_strAppKey = att.getNamedItem("value").getNodeValue();
						DWLogger.debug(TAG, "m_strAppKey:" + m_strAppKey);
					}else if(attNode.getNodeValue().equals("AppSecret")) {
						m_strAppSecret = att.getNamedItem("value").getNodeValue();
						// the secret value itself is never logged
						DWLogger.debug(TAG, "m_strAppSecret:***");
					}else if(attNode.getNodeValue().equals("WxAppId")) {
						m_strWxAppId = att.getNamedItem("value").getNodeValue();
						DWLogger.debug(TAG, "m_strWxAppId:" + m_strWxAppId);
					}else if(attNode.getNodeValue().equals("PushAppKey")) {
						m_strPushAppKey = att.getNamedItem("value").getNodeValue();
						DWLogger.debug(TAG, "m_strPushAppKey:" + m_strPushAppKey);
					}
				}
			}
			m_bIsInit = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
