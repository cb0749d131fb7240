package com.torteren.datacenter.databuffer;

import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.CheckBizResult;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpParse
{
  private static HttpParse instance;
  private final String tokenkey = "YOUR_TOKEN_KEY";
  
  private HttpParse()
  {
    
  }
  
  public static HttpParse getInstance()
  {
    if (instance == null)
    {
      instance = new HttpParse();
    }
    
    return instance;
  }
  
  /**
   * Returns null when the input is null or when the JSON is malformed or lacks a required field.
   * Any nonzero retCode sets only mRet and leaves the connection fields unset.
   */
  public CheckBizResult paserCheckIn(byte[] bStream)
  {
      if (bStream == null)
      {
          return null;
      }
      CheckBizResult obj = new CheckBizResult();
      try
      {
          // The bytes are decoded with the platform default charset.
          JSONObject j = new JSONObject(new String(bStream));
          int retCode = j.getInt("retCode");//0表示成功   其他全部都为失败
          if (retCode == 0)
          {
              obj.mRet = BaseDefine.RET_SUCCESS;
              obj.mBusiIP = j.getString("ip");
              obj.mPort = j.getString("port");
              obj.mTeaKey = j.getString("token");
              obj.mSessionId = j.getString("sessionId");
              obj.userId = j.getInt("userId");
          }
          else
          {
              obj.mRet = 0xec;
          }
      }
      catch (JSONException e)
      {
          e.printStackTrace();
          obj = null;
      }
      return obj;
  }
  
  /**
   * The sign is the lowercase hex MD5 of time followed by the token key. The other side must
   * concatenate in the same order.
   */
  public String getSign(String time)
  {
    String str = time + tokenkey;
   
    return getMD5(str, 0, 32);
  }
  
  private String getMD5(String str, int low, int high)
  {
    String result = "";
    MessageDigest msgDigest = null;
    
    if (null != str)
    {
      try
      {
        msgDigest = MessageDigest.getInstance("MD5");
        
        msgDigest.reset();
        
        msgDigest.update(str.getBytes("UTF-8"));
      } 
      catch (NoSuchAlgorithmException e)
      {
        System.out.println("NoSuchAlgorithmException!");
        System.exit(-1);
      } 
      catch (UnsupportedEncodingException e) 
      {
        e.printStackTrace();
      }
      
      byte[] byteArray = msgDigest.digest();
      
      StringBuffer md5StrBuff = new StringBuffer();
      
      for (int i = 0; i < byteArray.length; i++)
      {           
        // Single-digit hex is padded, so every byte yields exactly two characters (0x0a gives
        // "0a"). The 16-byte digest therefore becomes 32 characters, and substring(0, 32) keeps
        // all of it.
        if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
        {
          md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
        }
        else
        {
          md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
      }
      result = md5StrBuff.substring(low, high).toString();
    }
    
    return result;
  }
}
