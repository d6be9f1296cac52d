/*
 * A tree node that holds an ordered list of child nodes and looks them up by name. Children keep
 * insertion order and duplicate names are allowed. getNode returns the first child whose name
 * equals the given one, or null. The folder itself carries a null value.
 */
package com.kt.util.tree;

import java.util.Vector;

//------------------------------------------------------------
//! 子ノードを保持するフォルダーノード
//------------------------------------------------------------
public class ObjectFolder extends ObjectNode{

	//
	//! 子ノード一覧
	//
	private Vector	mNodes = new Vector();

	//------------------------------------------------------------
	//! コンストラクタ
	//!
	//! @param name フォルダー名
	//!
	//------------------------------------------------------------
	public ObjectFolder(String name)
	{
		super(name, null);
	}
	//------------------------------------------------------------
	//! 子ノード追加
	//!
	//! @param node 子ノード
	//!
	//------------------------------------------------------------
	public void addNode(ObjectNode node)
	{
		mNodes.addElement(node);
	}
	//------------------------------------------------------------
	//! 子ノード取得
	//!
	//! @param name ノード名
	//!
	//! @return 最初に一致した子ノード、無い場合は null
	//!
	//------------------------------------------------------------
	public ObjectNode getNode(String name)
	{
		for( int i = 0 ; i < mNodes.size() ; ++i ) {
			ObjectNode node = (ObjectNode)mNodes.elementAt(i);
			// This is a linear scan in insertion order, so with two children named "name" the
			// earlier one wins.
			if( node.getName().equals(name) ) {
				return node;
			}
		}
		return null;
	}
}
