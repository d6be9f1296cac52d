/*
 * Holds the settings for one database connection and hands out JDBC connections for it. The
 * constructor stores the settings and then loads the driver class by name. When pooling is on, it
 * also builds a commons-pool GenericObjectPool whose objects are DBCP connections validated with
 * the check SQL. getConnection then borrows from that pool, or opens a new DriverManager
 * connection on each call when pooling is off. The fields must be set before loadDriver and
 * createConnectionPool run, because both read them.
 */
package com.kt.db;

import com.kt.util.DebugMode;

import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * 接続情報を保持し、コネクションプールを管理するためのクラスです。
 *
 */
public class ConnectionObject {

    /** DBへの接続を識別するためのタグです。 */
    private String mConnectionTag;
    
    /** DBへの接続時に利用するURLです。 */
    private String mUrl;
    
    /** DBへの接続時に利用するID（ユーザ）です。 */
    private String mUser;
    
    /** DBへの接続時に利用するパスワードです。 */
    private String mPasswd;
    
    /** JDBCドライバです。 */
    private String mDriver;
    
    /** コネクションの有効性チェック用SQLです。 */
    private String mCheckSQL;

    /** コネクションプールです。 */
    private ObjectPool mObjectPool = null;

    private String mDefEnc;

    /**
     * Fixed at construction; it picks both whether the pool is built and which branch
     * getConnection takes.
     */
    private boolean mUsePool = true;


    /**
     * コンストラクタ
     * @param tag DBへの接続を識別するためのタグ 
     * @param url DBへの接続時に利用するURL 
     * @param user DBへの接続時に利用するID（ユーザ） 
     * @param passwd DBへの接続時に利用するパスワード 
     * @param driver JDBCドライバ 
     * @param checkSQL コネクションの有効性チェック用SQL
     * @param isUsePool コネクションプールを利用するかフラグ
     */
    public ConnectionObject(
        String tag,
        String url,
        String user,
        String passwd,
        String driver,
        String checkSQL,
        boolean isUsePool) {
        mConnectionTag = tag;
        mUrl = url;
        mUser = user;
        mPasswd = passwd;
        mDriver = driver;
        mCheckSQL = checkSQL;
        mUsePool = isUsePool;

        // JDBCドライバの読み込み
        loadDriver();
        // Without pooling, mObjectPool stays null, and getConnection stays safe only because its
        // pooled branch is guarded by this same flag.
        if (this.mUsePool) {
            // コネクションプールを生成する。
            createConnectionPool();
        }
    }

    public void setDefEncode(String dec) {
        mDefEnc = dec;
    }
    
    /**
     * Connectionオブジェクトを返します。
     *
     * @return Connectionオブジェクト
     * @throws Exception
     */
    public Connection getConnection() throws Exception {
        Connection rtn = null;
        if (this.mUsePool) {
            // A DBCP pooled connection goes back to the pool when the caller closes it, so callers
            // must close what they borrow or the 30-connection limit fills up.
            rtn = (Connection) mObjectPool.borrowObject();
            if (DebugMode.mEnabled) {
                // コネクションプールの情報を表示する。
                int active = 0;
                int idle = 0;
                if (mObjectPool != null) {
                    // Active counts connections currently borrowed and idle counts those waiting
                    // in the pool; both are read only for this debug output.
                    active = ((GenericObjectPool) mObjectPool).getNumActive();
                    idle = ((GenericObjectPool) mObjectPool).getNumIdle();
                }
                if (DebugMode.mEnabled) {
                    System.out.println("active:" + active);
                    System.out.println("Idle  :" + idle);
                }

            }
        } else {
            // Each call opens a new physical connection, and the caller owns and must close it.
            rtn = DriverManager.getConnection(mUrl, mUser, mPasswd);
        }
        return rtn;
    }

    protected void createConnectionPool() {
        try {
            // The pool starts without a factory; the PoolableConnectionFactory built below
            // attaches itself to this pool in its constructor, so the pool is usable only after
            // that line runs.
            mObjectPool = new GenericObjectPool(null);
            // コネクションプールの上限を設定
            ((GenericObjectPool) mObjectPool).setMaxIdle(30);
            ((GenericObjectPool) mObjectPool).setMaxActive(30);

            // The factory's arguments after the pool are: no statement pooling, mCheckSQL as the
            // validation query, read-only off, and auto-commit on for every connection it creates.
            DriverManagerConnectionFactory connectionFactory = new DriverManagerConnectionFactory(mUrl, mUser, mPasswd);

            // 生成時にプールへファクトリとして登録される
            new PoolableConnectionFactory(connectionFactory, mObjectPool, null, mCheckSQL, false, true);
        } catch (Throwable t) {
            // Any setup failure becomes an unchecked exception, so the ConnectionObject
            // constructor fails instead of leaving a half-built pool.
            throw new RuntimeException(t);
        }
    }

    /**
     * 接続タグを返します。
     *
     * @return 接続タグ
     */
    public String getTag() {
        return this.mConnectionTag;
    }

    /**
     * 指定したタグが接続タグと一致しているかどうかを判断します。
     *
     * @param tag DBへの接続を識別するためのタグ 
     * @return 一致する場合はtrue、しない場合はfalseを返します。
     */
    public boolean isMutchTag(String tag) {
        // The comparison ignores case, so "MAIN" matches a tag of "main"; a null argument never
        // matches.
        if (tag != null && tag.equalsIgnoreCase(this.mConnectionTag)) {
            return true;
        }
        return false;
    }

    /**
     * JDBCドライバを読み込みます。
     */
    private void loadDriver() {
        // JDBCドライバを読み込む
        try {
            // A missing driver class is only printed here, so construction carries on and the
            // failure shows up later when a connection is opened.
            Class.forName(mDriver);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

}
