/*
 * Loads the native SDK library once, when the class is first initialised, and exposes static calls
 * for version, error text, init and cleanup. The static block picks a library resource name from
 * os.name, os.arch and sun.arch.data.model. It copies that resource from the class path into a
 * temp file under java.io.tmpdir/isec and loads it with System.load. The other SDK classes declare
 * native methods but load no library themselves, so this class must be initialised before any of
 * them is used.
 */
package cn.com.brivotia.utils.sdk;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 全局设置
 */
public class IsecGlobal {

	static {
		// This default remains for a system that is neither Linux nor Windows, after the message
		// below is printed.
		String fileName = "libIsecJSDK_x86_64.so";
		String fileExt = ".so";

		Properties properties = System.getProperties();
		String osName = properties.getProperty("os.name");
		String osArch = properties.getProperty("os.arch");
		String osDataModel = properties.getProperty("sun.arch.data.model");

		// A missing os.name is treated as Linux.
		if (osName == null || osName.length() == 0) {
			osName = "linux";
		}

		// A missing data model is treated as 64-bit, e.g. Windows with no value loads
		// IsecJSDK_x64.dll.
		if (osDataModel == null || osDataModel.length() == 0) {
			osDataModel = "64";
		}

		if (osName.toLowerCase().contains("linux")) {
			// On Linux, aarch64 takes priority over the data model; any other arch picks x86 for
			// "32" and x86_64 otherwise.
			if (osArch.equalsIgnoreCase("aarch64")) {
				fileName = "libIsecJSDK_aarch64.so";
			} else {
				if (osDataModel.equals("32")) {
					fileName = "libIsecJSDK_x86.so";
				} else {
					fileName = "libIsecJSDK_x86_64.so";
				}
			}

			fileExt = ".so";
		} else if (osName.toLowerCase().contains("windows")) {
			if (osDataModel.equals("32")) {
				fileName = "IsecJSDK_x86.dll";
			} else {
				fileName = "IsecJSDK_x64.dll";
			}

			fileExt = ".dll";
		} else {
			System.out.println("unsupported system");
			System.out.println("os.name:" + osName + ", os.arch:" + osArch + ", sun.arch.data.model:"
					+ osDataModel);
		}

		File f = null;
		// All copies go to one shared isec folder, which is created on first use.
		String tmpPath = System.getProperty("java.io.tmpdir") + "/isec";
		File dirFile = new File(tmpPath);
		if (!dirFile.exists()) {
			boolean mkdirSuccess = dirFile.mkdirs();
			System.out.println("create temp dir:" + mkdirSuccess);
		}
		File absoluteDir = dirFile.getAbsoluteFile();

		// On Windows, files in the folder that start with Info are removed first; createTempFile
		// below uses that same prefix.
		if (osName.toLowerCase().contains("windows")) {
			File[] files = absoluteDir.listFiles(new FileFilter() {
				public boolean accept(File f) {
					return f.isFile() && f.getName().startsWith("Info");
				}
			});
			if (files != null && files.length > 0) {
				for (File file : files) {
					file.delete();
				}
			}
		}

		try {
			// createTempFile adds a unique middle part, giving a name like Info...SDK.so, so each
			// run loads its own copy.
			f = File.createTempFile("Info", "SDK" + fileExt, absoluteDir);
			InputStream inputStream = IsecGlobal.class.getClassLoader().getResourceAsStream(fileName);
			FileOutputStream outputStream = new FileOutputStream(f);
			int len = 0;
			byte[] bytes = new byte[1024];
			// Copies in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = inputStream.read(bytes)) > 0) {
				outputStream.write(bytes, 0, len);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();
			// The library is loaded by its full path before the file is marked for deletion on
			// exit.
			System.load(f.getPath());
			f.deleteOnExit();
		} catch (IOException e) {
			// An IOException becomes an initializer error, leaving the class unusable for this
			// class loader.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * 获取版本
	 * @return
	 * 版本信息
	 */
	public static String getVersion() {
		return getVersionNative();
	}

	/**
	 * 获取错误描述
	 * @return
	 * 错误描述
	 */
	public static String getErrorString(int code) {
		return getErrorStringNative(code);
	}

	/**
	 * JSDK初始化
	 * @param logPath
	 * 日志路径
	 * @param enableOpenssl
	 * 启用openssl
	 * @return
	 * 0成功,<0错误码
	 */
	public static int init(String logPath, boolean enableOpenssl) {
		return initNative(logPath, enableOpenssl);
	}

	/**
	 * JSDK清理
	 * @return
	 * 0成功,<0错误码
	 */
	public static int cleanup() {
		return cleanupNative();
	}

	private static native int initNative(String logPath, boolean enableOpenssl);

	private static native int cleanupNative();

	private static native String getVersionNative();

	private static native String getErrorStringNative(int code);
}
