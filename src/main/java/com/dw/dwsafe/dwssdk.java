/*
 * Process-wide SDK entry point. A lazily created singleton holds the game's SecureListener, reads
 * tuning values from the secure_config.xml asset, and connects Java to the native checks. Java
 * calls native code through CheckSecurity. Detections come back as CheckCallback strings, which
 * become JSON events with type, userid and data fields and are passed to the listener. The static
 * sScanRunning flag is shared by every scan loop, and clearing it stops them all.
 */
package com.dw.dwsafe;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class dwssdk
{
    public static final String TAG = "DWLog_dwssdk";
    private static dwssdk sInst = null;

    /**
     * Volatile so that clearing it on one thread is seen by the loops polling it on their own
     * threads. It starts true, so the loops run as soon as scanning starts.
     */
    public static volatile boolean sScanRunning = true;

    /**
     * Fallback value for every config key. It is used when no Activity is available, when the
     * asset cannot be opened or parsed, or when no matching node exists.
     */
    private static float m_dt = 60.0f;

    private SecureListener mSecureListener = null;
    public interface SecureListener{
        public String getUserId();
        public void onSecureEvent(String  json);
    }

    public static dwssdk getInstance(){
        if (null == sInst)
        {
            sInst = new dwssdk();
        }

        return sInst;
    }

    public void sendStringToSvr(String data) throws UnsupportedEncodingException {
        byte[] byteArray = data.getBytes("utf-8");
        int byteLength = byteArray.length;

        if (byteArray == null)
        {
            return;
        }
    }

    public void showToast(String text)
    {
        Toast.makeText(DwsRuntime.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Expects "type,data", so "a,b" becomes {"type":"a","userid":...,"data":"b"} with data kept as
     * a string. Parts after the second are dropped, and input with no comma is ignored.
     */
    public void CheckCallback (String data)
    {
        Log.d(this.TAG, "dwssdk.CheckCallback() data ="+ data);

        if(data != null)
        {
            String [] strSlice = data.split(",");
            if(strSlice != null && strSlice.length >= 2)
            {
                JSONObject json = new JSONObject();
                try
                {
                    json.put("type", strSlice[0]);
                    json.put("userid", ((null != mSecureListener)? mSecureListener.getUserId() : "0"));
                    json.put("data", strSlice[1]);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }

                if(mSecureListener != null)
                    mSecureListener.onSecureEvent(json.toString());
            }
        }
    }

    public void setEnabled(boolean bEnabled)
    {

    }

    public void setListener(SecureListener listener)
    {
        mSecureListener = listener;
    }

    public SecureListener getSecureListener()
    {
        return mSecureListener;
    }


    public enum SecureConfig
    {
        SpeedCheckInterval,
        SpeedCheckCnt,
        MiscCheckInterval,
    }

    /**
     * Re-opens and re-parses the asset on every call, and needs a live Activity only to reach its
     * assets. The expected entries look like <node key="speed_check_interval" value="5"/>, which
     * returns 5.0. The first node whose key matches wins.
     */
    public float getSecureConfig(SecureConfig config)
    {
        try
        {
            Activity activity = DwsRuntime.getCurrentActivity();
            if(activity == null)
                return m_dt;

            //创建一个DocumentBuilderFactory的对象
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

            //创建一个DocumentBuilder的对象
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

            InputStream in = activity.getResources().getAssets().open ("secure_config.xml");
            Document doc;
            try
            {
                doc = docBuilder.parse (in);
            }
            finally
            {
                in.close();
            }

            //获得元素节点列表
            NodeList nodeList = doc.getElementsByTagName ("node");

            for (int i = 0; i < nodeList.getLength(); i++)
            {
                Node node = nodeList.item(i);

                // 得到节点的属性名集合
                NamedNodeMap namedNodeMap = node.getAttributes();
                // Every node element must carry a key attribute, because keyNode is used without a
                // null check.
                Node keyNode = namedNodeMap.getNamedItem("key");

                // Only the requested key is compared. Any other node falls through to break, and
                // the loop moves on to the next node.
                switch (config)
                {
                    case SpeedCheckInterval:{
                        if ( keyNode.getNodeValue ().equals("speed_check_interval"))
                        {
                            Node valueNode = node.getAttributes().getNamedItem("value");
                            Log.d(this.TAG, "speed_check_interval:"+valueNode.getNodeValue());
                            return Float .parseFloat (valueNode.getNodeValue());
                        }
                        break;
                    }
                    case SpeedCheckCnt:{
                        if ( keyNode.getNodeValue ().equals("speed_check_cnt"))
                        {
                            Node valueNode = node.getAttributes().getNamedItem("value");
                            return Float .parseFloat (valueNode.getNodeValue());
                        }
                        break;
                    }
                    case MiscCheckInterval:{
                        if ( keyNode.getNodeValue ().equals("misc_check_interval"))
                        {
                            Node valueNode = node.getAttributes().getNamedItem("value");
                            Log.d(this.TAG, "misc_check_interval:"+valueNode.getNodeValue());
                            return Float .parseFloat (valueNode.getNodeValue());
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }catch (SAXException e)
        {
            e.printStackTrace();
        }catch (IOException e)
        {
            e.printStackTrace();
        }
        return m_dt;
    }

    public native void CheckSecurity(); // 统一检测作弊行为
    public void checkSecure()
    {
        // This runs on the UI thread when DwsSafeScan's check loop posts it.
        CheckSecurity();
    }

    /**
     * The lifecycle hooks delegate to resumeScan and pauseScan, whose bodies are empty, so they
     * leave sScanRunning unchanged.
     */
    public void onStart()
    {
        resumeScan();
    }

    public void onStop()
    {
        pauseScan();
    }

    public void resumeScan()
    {
    }

    public void pauseScan()
    {
    }
}
