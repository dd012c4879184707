/*
 * Holds the HTTP endpoint settings on top of the shared endpoint fields. Host and port are derived
 * by parsing the URL on each call, and clone builds an independent copy field by field. Of these
 * fields, HttpClient reads only the method, through getMethod.
 */
package zenvizo.jms.gw;

import java.io.Serializable;
import java.net.MalformedURLException;

import zenvizo.jms.server.conf.WriteComplete;
import zenvizo.util.URLParser;

/**
 * Settings for an HTTP gateway endpoint. The method defaults to "put" and is matched
 * case-insensitively by the client.
 */
public class HttpEndpointDefinition extends EndpointDefinition implements Serializable
  {
  String messageType ;
  String fileName ;
  String suffix ;
  String dateFormat ;
  int maxNumber ;
  String rootName ;
  String response ;
  String error ;
  /**
   * Stays in lower case; HttpClient upper-cases it before setting the request method.
   */
  String method = "put" ;

    /**
     * Parses the URL on every call; a malformed URL becomes IllegalArgumentException carrying the
     * URL text, not a checked exception.
     */
    public String getHost() {
	try {
	    URLParser parsed = new URLParser(url);
	    return parsed.getHost();
	} catch (MalformedURLException x) {
	    throw new IllegalArgumentException(url);
	}
    }

    public int getPort() {
	try {
	    URLParser parsed = new URLParser(url);
	    if (parsed.getPort() == -1)
		return 80;
	    return parsed.getPort();
	} catch (MalformedURLException x) {
	    throw new IllegalArgumentException(url);
	}
    }

    public String getMessageType() {
       return messageType;
    }

    public void setMessageType(String newMessageType) {
       messageType = newMessageType;
    }

    public String getFileName() {
       return fileName;
    }

    public void setFileName(String newFileName) {
       fileName = newFileName;
    }

    public String getSuffix() {
       return suffix;
    }

    public void setSuffix(String newSuffix) {
       suffix = newSuffix;
    }

    public String getDateFormat() {
       return dateFormat;
    }

    public void setDateFormat(String newDateFormat) {
       dateFormat = newDateFormat;
    }

    public int getMaxNumber() {
       return maxNumber;
    }

    public void setMaxNumber(int newMaxNumber) {
       maxNumber = newMaxNumber;
    }

    public String getRootName() {
       return rootName;
    }

    public void setRootName(String newRootName) {
       rootName = newRootName;
    }

    public String getResponse() {
       return response;
    }

    public void setResponse(String newResponse) {
       response = newResponse;
    }

    public String getError() {
       return error;
    }

    public void setError(String newError) {
       error = newError;
    }

    @Override
    public Object clone() {
       // A fresh instance is filled in instead of using super.clone, so every field that must be
       // copied has to be listed here.
       HttpEndpointDefinition ed = new HttpEndpointDefinition();
       ed.setUrl(getUrl());
       ed.setUser(getUser());
       ed.setPassword(getPassword());
       ed.setAutoEnable(getAutoEnable());
       // The WriteComplete is cloned as well, so the copy can be changed without touching the
       // original.
       if (getWriteComplete() != null)
          ed.setWriteComplete((WriteComplete) getWriteComplete().clone());
       if (getSufficient() != null) {
          // The arrays are copied element by element, so changing the copy's sufficient or filter
          // entries leaves the original's untouched.
          boolean[] bb = new boolean[getSufficient().length];
          for (int i = 0; i < bb.length; i++)
             bb[i] = getSufficient()[i];
          ed.setSufficient(bb);
       }
       if (getFilter() != null) {
          String[] ff = new String[getFilter().length];
          for (int i = 0; i < ff.length; i++)
             ff[i] = getFilter()[i];
          ed.setFilter(ff);
       }
       ed.setMessageType(getMessageType());
       ed.setFileName(getFileName());
       ed.setSuffix(getSuffix());
       ed.setDateFormat(getDateFormat());
       ed.setMaxNumber(getMaxNumber());
       ed.setRootName(getRootName());
       ed.setResponse(getResponse());
       // Copies the method as it is, so a lower-case or custom value carries over to the clone.
       ed.setMethod(getMethod());
       ed.setError(getError());
       return ed;
    }

    public String getMethod() {
       return method;
    }

    public void setMethod(String newMethod) {
       method = newMethod;
    }

  }
