/*
 * Process-wide single instance that keeps a Vector of ConnectionObject entries and returns
 * connections by tag. createConnectionPool builds a pooled ConnectionObject from six settings or
 * from one comma-separated string, and returns it without adding it to the collection.
 * getConnection looks a tag up in that collection and delegates to the entry it finds.
 */
package com.kt.db;

import com.kt.util.StringToken2;

import java.sql.Connection;
import java.util.Vector;

public class DButil {

    
    /** 接続を保持するクラスのコレクション */
    protected Vector mConnectonCollection = new Vector();

    /** 唯一のインスタンス */
    protected static DButil mInstance = null;

    /**
     * 唯一のインスタンスを取得します。
     *
     * @return DBUtilオブジェクトです。
     */
    static public synchronized DButil getInstance() {
        // Because the method is synchronized on the class, two threads calling it first at the
        // same time still create only one instance.
        if (mInstance == null) {
            mInstance = new DButil();
        }
        return mInstance;
    }

    /**
     * インスタンスを1つに構成するためprotectedで宣言します。
     */
    protected DButil() {
    }

    /**
     * 指定した接続パラメータでコネクションプールを生成します。
     *
     * @param connects １つのconnectionに対するパラメータ指定
     * @return 生成したコネクションプールを管理するオブジェクトです。
     */
    protected ConnectionObject createConnectionPool(String connects) {
        // Six tokens are read in parameter order, so a setting such as
        // "main,url,user,pw,driver,sql" gives tag "main" and check SQL "sql".
        StringToken2 token = new StringToken2(connects, ",");
        try {
            // 接続設定の情報を各接続設定事に保持している。
            return createConnectionPool(
                token.nextToken(),
                token.nextToken(),
                token.nextToken(),
                token.nextToken(),
                token.nextToken(),
                token.nextToken());
        } catch (Exception e) {
            // Any exception, from tokenizing or from building the pool, is printed and reported to
            // the caller only as null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 指定したパラメータでコネクションプールを生成します。
     *
     * @param connTag コネクションを識別する名前を指定します。
     * @param url URL
     * @param user ID
     * @param passwd パスワード
     * @param driver ドライバ名
     * @param checkSQL 接続を確認するSQL
     * @return 生成したコネクションプールを管理するオブジェクトです。
     */
    protected ConnectionObject createConnectionPool(
        String connTag,
        String url,
        String user,
        String passwd,
        String driver,
        String checkSQL) {
        // Objects built through this class always use a pool.
        return new ConnectionObject(connTag, url, user, passwd, driver, checkSQL,true);
    }

    /**
     * 引数 connectTag に指定した接続を識別する名前に対応する
     * コネクションの接続を返します。
     *
     * @param connectTag 接続を識別する名前
     * @return コネクション
     */
    public Connection getConnection(String connectTag) throws Exception {
        try {
            ConnectionObject connectionObject = null;
            // The scan runs in insertion order and stops at the first case-insensitive match, so a
            // later entry with the same tag is never reached.
            for (int i = 0; i < mConnectonCollection.size(); i++) {
                ConnectionObject con = (ConnectionObject) mConnectonCollection.elementAt(i);
                if (con.isMutchTag(connectTag)) {
                    connectionObject = con;
                    break;
                }
            }
            if (connectionObject == null) {
                // An unknown tag gives null rather than an exception, so callers must check for
                // it.
                return null;
            }
            return connectionObject.getConnection();
        } catch (Exception e) {
            throw e;
        }
    }


}
