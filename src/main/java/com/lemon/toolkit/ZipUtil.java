/*
 * Extracts a zip archive into a directory and packs a file or directory tree into a zip, using the
 * Ant zip classes. unzip checks each entry with isInsideDir against the output directory, creates
 * directories and copies file contents in 64 KB chunks. zip picks a base path, then addtoZipFile
 * recurses through directories and writes one entry per regular file, named relative to that base.
 * Failures print the stack trace and return false.
 */
package com.lemon.toolkit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

public final class ZipUtil {
	/**
	 * 将zip文件解压到指定目录
	 * @param sZipFileName zip文件名
	 * @param sOutputDir 输出目录
	 * @return boolean
	 */
	public boolean unzip(String sZipFileName, String sOutputDir) {
		try {
			ZipFile zipFile = new ZipFile(sZipFileName);
			Enumeration entries = zipFile.getEntries();

			ZipEntry zipEntry = null;
			BufferedInputStream bufferedIn = null;
			FileOutputStream fos = null;
			int nBuffLength = 1024 * 64;
			byte[] buff = null;

			boolean bCreateFile;//是否写了内容并创建了文件
			String sTempName = "";
			File file = null;
			File outputDir = new File(sOutputDir + "/");

			//循环读出所有文件名并创建输出文件将内容输出
			while (entries.hasMoreElements()) {
				zipEntry = (ZipEntry) entries.nextElement();
				sTempName = sOutputDir + "/" + zipEntry.getName();
				// An entry resolving outside the output directory aborts extraction with false;
				// entries already written stay on disk.
				if (!isInsideDir(outputDir, new File(sTempName))) {
					throw new IOException("Zip entry is outside of the output directory: " + zipEntry.getName());
				}

				// Names ending in '/' are directory entries and only create directories.
				if (sTempName.endsWith("/")) {
					file = new File(sTempName);
					file.mkdirs();
				} else {
					// The part before the last '/' is the entry's parent directory, created before
					// the file is opened.
					int pos = sTempName.lastIndexOf("/");
					sTempName = sTempName.substring(0, pos);
					file = new File(sTempName);
					if (!file.exists()) {
						file.mkdirs();
					}
					bufferedIn = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					fos = new FileOutputStream(sOutputDir + "/" + zipEntry.getName());
					buff = new byte[nBuffLength];
					bCreateFile = false;
					while (true) {
						int count = bufferedIn.read(buff);
						if (count == -1) {
							// An entry with no bytes never sets bCreateFile, so createNewFile
							// leaves an empty file in place.
							if (!bCreateFile) {
								file = new File(sOutputDir + "/" + zipEntry.getName());
								file.createNewFile();
							}
							bufferedIn.close();
							fos.close();
							break;
						} else {
							bCreateFile = true;
							fos.write(buff, 0, count);
						}
					}
				}
			}
			zipFile.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean isInsideDir(File baseDir, File target) throws IOException {
		String sBase = baseDir.getCanonicalPath();
		// Both sides end with a separator, so /tmp/out accepts /tmp/out/a but not /tmp/out2/a;
		// canonical paths resolve "..", so /tmp/out/../etc becomes /tmp/etc and is rejected.
		if (!sBase.endsWith(File.separator)) {
			sBase += File.separator;
		}
		return (target.getCanonicalPath() + File.separator).startsWith(sBase);
	}

	/**
	 * 以输出流的方式返回压缩文件
	 * @param sSrcFile 目录名或着文件名
	 * @param os 输出流
	 * @return boolean
	 */
	public boolean zip(String sSrcFile, OutputStream os) {
		File file = new File(sSrcFile);
		if (!file.exists()) {
			return false;
		}
		try {
			// For a directory, entry names are relative to it, so its own name is not stored; for
			// a file, they are relative to the path PathUtil.getFilePath returns.
			String sParentPath = file.isDirectory() ? sSrcFile : PathUtil.getFilePath(sSrcFile);
			ZipOutputStream out = new ZipOutputStream(os);
			boolean bSucceed = addtoZipFile(sSrcFile, out, sParentPath);
			out.close();
			return bSucceed;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean zip(String sSrcFile, String sDestFile) {
		try {
			FileOutputStream fos = new FileOutputStream(sDestFile);
			boolean bSucceed = zip(sSrcFile, fos);
			fos.close();
			return bSucceed;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private boolean addtoZipFile(String sSrcFile, ZipOutputStream out, String sBaseFolder) throws IOException {
		boolean bSucceed = true;
		File file = new File(sSrcFile);
		if (file.isDirectory()) {
			String[] aSubFile = file.list();
			for (int i = 0; i < aSubFile.length; i++) {
				//跳过父目录和本目录
				if (aSubFile.equals(".") || aSubFile.equals("..")) {
					continue;
				}
				// The recursive call comes before && bSucceed, so every child is visited even
				// after a failure.
				bSucceed = addtoZipFile(sSrcFile + "/" + aSubFile[i], out, sBaseFolder) && bSucceed;
			}
			return bSucceed;
		} else {
			// The name drops the base folder plus one separator: base /data/logs and file
			// /data/logs/a/b.txt give a/b.txt. Only regular files get entries, so empty
			// directories are not stored.
			out.putNextEntry(new ZipEntry(sSrcFile.substring(sBaseFolder.length() + 1)));

			FileInputStream in = new FileInputStream(sSrcFile);
			int nBuffLength = 1024 * 64;
			byte[] buffer = new byte[nBuffLength];

			int nThisRead;
			while (true) {
				nThisRead = in.read(buffer);
				if (nThisRead <= 0) {
					break;
				}
				out.write(buffer, 0, nThisRead);
			}
			in.close();
		}

		return true;
	}
}
