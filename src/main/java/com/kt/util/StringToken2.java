/*
 * Splits a string on a literal delimiter string and returns empty fields as "" instead of skipping
 * them. Each nextToken call returns the text up to the next delimiter and moves past it. After the
 * last field the position becomes -1, and further calls throw.
 */
package com.kt.util;

import java.util.NoSuchElementException;

//------------------------------------------------------------
//! 区切り文字列解析（空の項目も "" として返す）
//------------------------------------------------------------
public class StringToken2{

	//
	//! 解析対象文字列
	//
	private String	mStr;

	//
	//! 区切り文字列
	//
	private String	mDelim;

	//
	//! 次の項目の開始位置（-1:終端）
	//
	private int		mPos = 0;

	//------------------------------------------------------------
	//! コンストラクタ
	//!
	//! @param str   解析対象文字列
	//! @param delim 区切り文字列
	//!
	//------------------------------------------------------------
	public StringToken2(String str, String delim)
	{
		mStr = str;
		mDelim = delim;
	}
	//------------------------------------------------------------
	//! 次の項目取得
	//!
	//! @return 項目文字列
	//! @throws NoSuchElementException 項目が残っていない場合
	//!
	//------------------------------------------------------------
	public String nextToken()
	{
		if( mPos < 0 ) {
			throw new NoSuchElementException();
		}

		//区切り位置
		int end = mStr.indexOf( mDelim , mPos );
		String token;
		// When no delimiter is left, the rest is the final field; "a,,b" with "," yields "a", "",
		// "b", then an exception, and an empty input yields one "".
		if( end < 0 ) {
			token = mStr.substring( mPos );
			mPos = -1;
		}
		else {
			token = mStr.substring( mPos , end );
			// Skips the whole delimiter, which may be longer than one character.
			mPos = end + mDelim.length();
		}
		return token;
	}
}
