/*
 * Appends one line per error to the file named by mLogFile. The static methods are synchronized
 * against other threads, and a sibling ".lock" file guards against other processes. writeErr takes
 * the lock, opens the log (creating it if needed), and writes a timestamp, a category chosen by
 * exception type, the error code, the app name and the exception text. It ends the line with
 * either the given message or the top stack frame, then removes the lock. A lock older than 60
 * seconds is treated as abandoned and deleted. When mLogFile is null, nothing is written and no
 * lock is taken.
 */
package com.kt.db;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 標準エラーログ出力ユーティリティクラスです。
 *
 * ロックファイルによる排他制御を行っています。
 */
public class ErrorLog {

    /** デフォルトエラー種別を表します。 */
    public static final String ERR_DEFAULT = "DB_ACCESS_ERROR";

    /** AppName */
    protected static String mAppName = null;

    /** ログファイル名 */
    protected static String mLogFile = null;

    /**
     * 共通スレッド排他制御付きログ出力関数
     *
     * @param e スローされたエラーインスタンスを指定します。
     */
    public static synchronized void writeErr(Exception e) {
        // With a null message, the line ends with the exception's top stack frame, and the code is
        // DB_ACCESS_ERROR.
        writeErr(e, null, ERR_DEFAULT);
        return;
    }

    /**
     * 共通スレッド排他制御付きログ出力関数
     *
     * @param e スローされたエラーインスタンスを指定します。
     * @param msg 任意のエラーメッセージを指定します。
     * @param errCode 任意のエラーコードを指定します。
     */
    public static synchronized void writeErr(Exception e, String msg, String errCode) {

        // ファイルが未設定の場合
        if (mLogFile == null) {
            // Returning before createLock means no lock file is created when no log file is set.
            return;
        } else {
            // The lock is taken before the file is opened and released at the end. Because
            // IOExceptions are caught below, deleteLock also runs after a failed write.
            createLock(mLogFile);
        }

        File firstFile = new File(mLogFile);

        FileWriter fw = null;
        try {
            if (!firstFile.exists()) {
                fw = new FileWriter(firstFile);
            } else {
                fw = new FileWriter(firstFile, true);
            }

            if (fw != null) {
                // 日付設定
                fw.write(getDate());
                // Only SQLException and its subclasses are labelled as connection failures; every
                // other exception gets the "other failure" label.
                if (e instanceof SQLException) {
                    fw.write("【接続障害】 / ");
                } else {
                    fw.write("【その他障害】 / ");
                }

                // Produces " CODE (app) / "; a null mAppName appears as the text null.
                fw.write(" " + errCode + " (" + mAppName + ") / ");

                fw.write(e.toString() + " / ");
                if (msg != null) {
                    // 個別のエラーメッセージが設定されている場合にはそれを設定する。
                    fw.write(msg + "\r\n");
                } else {
                    // デフォルトのエラーメッセージを設定する。
                    StackTraceElement[] stack = e.getStackTrace();
                    if (stack != null && stack.length > 0) {
                        // The first element is the innermost frame, the point where the exception
                        // was created.
                        fw.write(stack[0].toString() + "\r\n");
                    } else {
                        // Lines always end in CRLF, whatever the platform's line separator.
                        fw.write("\r\n");
                    }
                }
                fw.flush();
                fw.close();
            }
        } catch (IOException e2) {
            // 何もせず終わる（開いたファイルは閉じる）
            if (fw != null) {
                // Write errors are swallowed so logging never throws; only the writer is closed
                // here.
                try {
                    fw.close();
                } catch (IOException e3) {
                }
            }
            fw = null;
        }

        /* ファイルロックを削除する */
        deleteLock(mLogFile);   
    }

    /**
     * ファイルロックメソッド
     *
     * @param filepass  logファイルのフルパス
     */
    private static void createLock(String filepass) {
        File lockFile = new File(filepass + ".lock");
        // "filename.lock"という名前を持つファイルオブジェクトlockFileを作成する

        while (lockFile.exists()) {              // ロックファイルが存在する間
            // With a 60000 ms limit, a lock last modified 90 seconds ago is deleted at once. One
            // modified 10 seconds ago is rechecked every second until it goes away or grows stale
            // about 50 seconds later.
            if (lockFile.lastModified() < Calendar.getInstance().getTime().getTime() - 60000) {
                // デッドロックされたファイルを削除する。
                lockFile.delete();
                break;
            }
            try {
                // An interrupt is ignored and the wait loop simply continues.
                Thread.sleep(1000);                // 1秒待つ
            } catch (Exception e) {
            }
        }
        try {
            // An IOException is ignored, and the log is written anyway. If another process
            // created the lock first, wait for it again.
            if (!lockFile.createNewFile()) {       // ロックファイルの作成
                // Each lost race adds one level of recursion before waiting again.
                createLock(filepass);
            }
        } catch (IOException e) {
        }

        return;
    }

    /**
     * ファイルロック解除メソッド
     *
     * @param filepass  logファイルのフルパス
     */
    private static void deleteLock(String filepass) {
        // Uses the same naming rule as createLock, the log path plus ".lock", so both methods
        // refer to one file.
        File lockFile = new File(filepass + ".lock");
        if (lockFile.exists()) {      // ロックファイルがある場合
            lockFile.delete();          // ロックファイルを削除せよ
        }
        return;
    }

    /**
     * ログの先頭に書き込む時刻文字列を取得
     *
     * @return 現在日付、時間からなる文字列
     */
    private static String getDate() {
        // The "00" pattern pads to two digits, so 7 becomes "07".
        NumberFormat twoDigit = new DecimalFormat("00");   // 2桁の表現を行わせるフォーマット
        Calendar calInstance = Calendar.getInstance();
        Date currentTime = new Date();
        calInstance.setTime(currentTime);
        int year = calInstance.get(Calendar.YEAR);
        int month = calInstance.get(Calendar.MONTH) + 1;   // 月は 0 - 11 で保存されているため +1する。
        int day = calInstance.get(Calendar.DAY_OF_MONTH);
        int hour = calInstance.get(Calendar.HOUR_OF_DAY);
        int minute = calInstance.get(Calendar.MINUTE);
        int second = calInstance.get(Calendar.SECOND);

        // For 5 March at 09:04:07, the part after the unpadded year is "年03月05日09時04分07秒". The
        // time comes from the default time zone.
        return (year + "年" + twoDigit.format(month) + "月" + twoDigit.format(day)
            + "日" + twoDigit.format(hour) + "時" + twoDigit.format(minute) + "分" + twoDigit.format(second) + "秒");
    }

}
