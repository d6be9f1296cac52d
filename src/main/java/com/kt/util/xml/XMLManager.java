/*
 * Parses the XML bytes of an AbstFile into an ObjectFolder tree rooted at the document element. An
 * element with child elements becomes a folder. An element without any becomes a leaf whose value
 * is its trimmed text content. Attributes and text lying between child elements are not kept. A
 * failed parse replaces the tree with an empty folder, so getTree never returns null.
 */
package com.kt.util.xml;

import com.kt.io.AbstFile;
import com.kt.util.tree.ObjectFolder;
import com.kt.util.tree.ObjectNode;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

//------------------------------------------------------------
//! XMLファイル解析
//------------------------------------------------------------
public class XMLManager{

	//
	//! 解析結果ツリー（ルート要素）
	//
	private ObjectFolder	mTree = new ObjectFolder("");

	//------------------------------------------------------------
	//! XMLファイル読み込み
	//!
	//! @param file XMLファイル
	//!
	//------------------------------------------------------------
	public void load(AbstFile file)
	{
		try{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(file.getData())).getDocumentElement();
			mTree = createFolder(root);
		}
		catch (Exception e){
			e.printStackTrace();
			// Resetting here means a bad document also discards the tree from an earlier
			// successful load.
			mTree = new ObjectFolder("");
		}
	}
	//------------------------------------------------------------
	//! 解析結果ツリー取得
	//!
	//------------------------------------------------------------
	public ObjectFolder getTree()
	{
		return mTree;
	}
	//------------------------------------------------------------
	//! 要素からフォルダー作成
	//!
	//! @param elem 要素
	//!
	//------------------------------------------------------------
	private ObjectFolder createFolder(Element elem)
	{
		ObjectFolder folder = new ObjectFolder(elem.getTagName());
		for( Node child = elem.getFirstChild() ; child != null ; child = child.getNextSibling() ) {
			if( child instanceof Element ) {
				Element wkElem = (Element)child;
				// An element with no element children, such as <name> a </name>, becomes a leaf
				// with value "a"; an empty <x/> gives "".
				if( hasChildElement(wkElem) ) {
					folder.addNode(createFolder(wkElem));
				}
				else {
					folder.addNode(new ObjectNode(wkElem.getTagName(), wkElem.getTextContent().trim()));
				}
			}
		}
		return folder;
	}
	//------------------------------------------------------------
	//! 子要素の有無
	//!
	//! @param elem 要素
	//!
	//------------------------------------------------------------
	private boolean hasChildElement(Element elem)
	{
		for( Node child = elem.getFirstChild() ; child != null ; child = child.getNextSibling() ) {
			if( child instanceof Element ) {
				return true;
			}
		}
		return false;
	}
}
