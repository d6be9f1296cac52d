package com.kt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//------------------------------------------------------------
//! 送受信データ圧縮
//------------------------------------------------------------
public class CompressData{

	//------------------------------------------------------------
	//! データ圧縮
	//!
	//! @param obj 圧縮するオブジェクト（シリアライズ可能）
	//!
	//! @return 圧縮データ（byte[]）、obj が null の場合は null
	//!
	//------------------------------------------------------------
	public static Object compress(Object obj)
	{
		if( obj == null ) {
			return null;
		}
		try{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(buf));
			out.writeObject(obj);
			out.close();
			return buf.toByteArray();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	//------------------------------------------------------------
	//! データ解凍
	//!
	//! @param obj 圧縮データ（byte[]）
	//!
	//! @return 元のオブジェクト、解凍できない場合は null
	//!
	//------------------------------------------------------------
	public static Object decompress(Object obj)
	{
		try{
			ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[])obj)));
			Object result = in.readObject();
			in.close();
			return result;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
