/*
 * Plain settings holder handed to IsecMAuth.createContext, which passes it unchanged to the native
 * context creation.
 */
package cn.com.brivotia.utils.sdk;

import cn.com.brivotia.utils.net.IsecSocket;

/**
 * 移动认证配置
 */
public class IsecMAuthConfig {

	public String user;
	public String PIN;
	public String storePath;
	public String ip;
	public int port;
	public IsecSocket socket;
	public IsecSSLConfig ssl;
	public String appID;
	public String secretKey;
}
