/*
 * Builds a thread-safe Apache HttpClient connection manager whose scheme registry maps https on
 * port 443 and http on port 80 to the default SSL socket factory, set to browser-compatible
 * hostname checks. Any exception during setup makes it return null, so callers must check for
 * null.
 */
package com.prirorel.tech2real.util;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Https工具类
 * 
 */
public class HttpsUtil {
	/**
	 * 支持https的ClientConnectionManager
	 */
	public static ClientConnectionManager createClientConnectionManager(
			HttpParams params) {
		try {
			SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

			// 校验证书中的域名
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
					
			Scheme httpsSch = new Scheme("https", factory, 443); // 端口号是https协议的443端口

			// http也使用此factory,替换原来的http处理
			Scheme httpSch = new Scheme("http", factory, 80); // 端口号是http协议的80端口

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(httpsSch);
			registry.register(httpSch);
			// The given params are handed to the manager together with the registry built above.
			return new ThreadSafeClientConnManager(params, registry);
		} catch (Exception e) {
			return null;
		}
	}


}
