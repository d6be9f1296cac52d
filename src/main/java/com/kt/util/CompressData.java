/*
 * Wraps Java serialization with GZIP so that an object travels as a compressed byte array and can
 * be restored. compress serializes any Serializable object into gzipped bytes. decompress reverses
 * this through ReceiveInputStream, which refuses every class descriptor except the byte-array one.
 * Failures in either direction are printed and turned into null.
 */
package com.kt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

//------------------------------------------------------------
//! 送受信データ圧縮
//------------------------------------------------------------
public class CompressData{

	//------------------------------------------------------------
	//! 受信用オブジェクト入力ストリーム（byte[] 以外のクラスは読まない）
	//------------------------------------------------------------
	public static class ReceiveInputStream extends ObjectInputStream{

		public ReceiveInputStream(InputStream in) throws IOException
		{
			super(in);
		}

		/**
		 * Called once per class descriptor in the stream. Strings are serialized as string records
		 * without a descriptor, so a String still decodes, while a list or any other object fails
		 * with InvalidClassException.
		 */
		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			if( !desc.getName().equals("[B") ) {
				throw new InvalidClassException(desc.getName(), "受信できないクラス");
			}
			return super.resolveClass(desc);
		}
	}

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
			// Closing the object stream also finishes the GZIP trailer, so the bytes are taken
			// from buf only afterwards.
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
	//! @return 元のオブジェクト（byte[] か String）、解凍できない場合は null
	//!
	//------------------------------------------------------------
	public static Object decompress(Object obj)
	{
		try{
			// A non-byte[] argument throws ClassCastException and a null one fails in the input
			// stream; both are caught like a corrupt stream and give null.
			ObjectInputStream in = new ReceiveInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[])obj)));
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
