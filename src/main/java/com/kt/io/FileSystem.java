/*
 * Collects files under a root directory, optionally limited to one subdirectory and to name
 * endings, and packs them into an in-memory ZIP. Entry names are paths relative to the root, with
 * '/' separators. addFileSystem walks the tree once and appends matching files to the instance's
 * list. getTransData reads each listed file either from disk or through a static cache shared by
 * every instance, and releaseFileSystem empties the list but leaves the cache. The cache is keyed
 * by absolute path and is reloaded when a file's length or modification time differs from the
 * stored values.
 */
package com.kt.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

//------------------------------------------------------------
//! ライブラリ転送ファイルシステム
//------------------------------------------------------------
public class FileSystem{

	//
	//! 全リクエスト共通のファイルキャッシュ（絶対パス → CacheEntry）
	//
	private static HashMap	mCache = new HashMap();

	//
	//! ルートディレクトリ
	//
	private File	mRootDir;

	//
	//! 転送ファイル一覧
	//
	private Vector	mFiles = new Vector();

	//
	//! キャッシュ機能使用フラグ
	//
	private boolean	mCacheFlag = false;

	//------------------------------------------------------------
	//! キャッシュ内容
	//------------------------------------------------------------
	private static class CacheEntry{
		/**
		 * Length and modification time recorded when mData was read; readCache compares both with
		 * the file's current values to decide whether mData is stale.
		 */
		long	mSize;
		long	mModified;
		byte[]	mData;
	}

	//------------------------------------------------------------
	//! コンストラクタ
	//!
	//! @param rootDir ルートディレクトリ
	//!
	//------------------------------------------------------------
	public FileSystem(String rootDir)
	{
		mRootDir = new File(rootDir);
	}
	//------------------------------------------------------------
	//! 転送ファイル追加
	//!
	//! @param transDir  転送サブディレクトリ（null はルート全体）
	//! @param cacheFlag キャッシュ機能使用フラグ
	//! @param filters   許可ファイル名末尾（null は全ファイル）
	//!
	//------------------------------------------------------------
	public void addFileSystem(String transDir, boolean cacheFlag, String[] filters)
	{
		// There is one flag per instance, so repeated calls overwrite it and the last call's value
		// applies to every listed file when getTransData runs.
		mCacheFlag = cacheFlag;
		// A null transDir lists the whole root; a transDir that is not an existing directory adds
		// nothing, because listFiles then returns null.
		addFiles( ( transDir == null ) ? mRootDir : new File(mRootDir, transDir) , filters );
	}
	//------------------------------------------------------------
	//! ディレクトリ以下のファイル追加
	//!
	//! @param dir     ディレクトリ
	//! @param filters 許可ファイル名末尾
	//!
	//------------------------------------------------------------
	private void addFiles(File dir, String[] filters)
	{
		File[] list = dir.listFiles();
		if( list == null ) {
			return;
		}
		// Sorting fixes the entry order within each directory, and subdirectories are walked at
		// their sorted position; for sub holding a.png and deep/b.png, a.png comes first.
		Arrays.sort(list);
		for( int i = 0 ; i < list.length ; ++i ) {
			if( list[i].isDirectory() ) {
				// Every subdirectory is descended; filters apply only to file names, never to
				// directory names.
				addFiles(list[i], filters);
			}
			else if( isAllowed(list[i].getName(), filters) ) {
				mFiles.addElement(list[i]);
			}
		}
	}
	//------------------------------------------------------------
	//! ファイルフィルター判定
	//!
	//! @param name    ファイル名
	//! @param filters 許可ファイル名末尾
	//!
	//------------------------------------------------------------
	private boolean isAllowed(String name, String[] filters)
	{
		if( filters == null ) {
			return true;
		}
		for( int i = 0 ; i < filters.length ; ++i ) {
			// A plain case-sensitive suffix test: ".png" matches "a.png" but not "a.PNG", and an
			// empty filter array allows nothing.
			if( name.endsWith(filters[i]) ) {
				return true;
			}
		}
		return false;
	}
	//------------------------------------------------------------
	//! 転送データ取得
	//!
	//! @return 転送ファイルのZIPアーカイブ、読めない場合は null
	//!
	//------------------------------------------------------------
	public byte[] getTransData()
	{
		try{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(buf);
			for( int i = 0 ; i < mFiles.size() ; ++i ) {
				File file = (File)mFiles.elementAt(i);
				// Both paths are normalized before relativize so the root prefix is stripped even
				// if redundant segments were given; root /r and file /r/sub/a.png give sub/a.png.
				String name = mRootDir.toPath().normalize().relativize(file.toPath().normalize()).toString();
				// ZIP entry names always use '/', whatever the platform separator is.
				zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
				zip.write( mCacheFlag ? readCache(file) : Files.readAllBytes(file.toPath()) );
				zip.closeEntry();
			}
			// Closing the ZIP stream writes its central directory, so buf must be read only after
			// this.
			zip.close();
			return buf.toByteArray();
		}
		catch (IOException e){
			// Any unreadable file aborts the whole archive, and the method returns null instead of
			// a partial ZIP.
			e.printStackTrace();
		}
		return null;
	}
	//------------------------------------------------------------
	//! キャッシュからファイル読み込み（サイズか更新日時が変われば読み直す）
	//!
	//! @param file ファイル
	//!
	//------------------------------------------------------------
	private static byte[] readCache(File file) throws IOException
	{
		synchronized( mCache ) {
			String key = file.getAbsolutePath();
			CacheEntry entry = (CacheEntry)mCache.get(key);
			// Reload when there is no entry or when length or lastModified differ; a rewrite that
			// keeps both the same still returns the old bytes.
			if( ( entry == null ) || ( entry.mSize != file.length() ) || ( entry.mModified != file.lastModified() ) ) {
				entry = new CacheEntry();
				entry.mSize = file.length();
				entry.mModified = file.lastModified();
				// The map is updated only after the read succeeds, so a failed read leaves any
				// earlier entry in place and propagates the IOException.
				entry.mData = Files.readAllBytes(file.toPath());
				mCache.put(key, entry);
			}
			// The cached array itself is returned, not a copy.
			return entry.mData;
		}
	}
	//------------------------------------------------------------
	//! 転送ファイル一覧開放（キャッシュは残す）
	//!
	//------------------------------------------------------------
	public void releaseFileSystem()
	{
		mFiles.removeAllElements();
	}
}
