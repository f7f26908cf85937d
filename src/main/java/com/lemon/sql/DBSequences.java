/*
 * Hands out integer sequence values per key from blocks fetched through SeqClient. getInstance
 * keeps one instance per connection identity in a static map, so callers with matching configs
 * share the cached blocks. nextValue returns base+1 through base+nPoolSize for the current block
 * and then fetches the next base. The two instance maps hold the base and the offset as decimal
 * strings, keyed by the lower-cased key name.
 */
package com.lemon.sql;

import com.lemon.sql.sequences.SeqClient;
import com.lemon.sql.sequences.SeqConst;
import com.lemon.web.WebConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据库全局 sequence 序列.<br>
 * 对于同一程序, 为所设置的每个表中的主键产生一个 Sequence 值.<br>
 */
public class DBSequences {
    // 存放所有的种子唯一值
    private Map mapBaseValues = new HashMap();
    /**
     * Offset inside the current block. readSeed sets it to "0", so the first value returned after
     * a fetch is base+1.
     */
    private Map mapSubValues = new HashMap();
    
    /**
     * Registry of shared instances, keyed by the identity string built in getInstance.
     */
    private static Map mapSeq = new HashMap();

    private ConnectionConfig connConfig = null;
    // 一次预先取出的数据库唯一值的数量
    private int nPoolSize = SeqConst.POOL_SIZE;
    private boolean bMultiApp = false;

    private SeqClient seqClient;

    /**
     * 
     * @param connConfig 数据库连接配置
     */
    protected DBSequences(ConnectionConfig connConfig) {
    	this.seqClient = new SeqClient();
        this.connConfig = connConfig;

        // The pool size from the connection config replaces the SeqConst default.
        nPoolSize = connConfig.getSeqPoolSize();
    }

    /**
     * 返回下一个唯一Sequences值
     */
    
    public int nextValue(String sTableName, String sFieldName)
            throws IOException {
        return nextValue(getKeyName(sTableName, sFieldName));
    }
    
    public int nextValue(String sTableName, String sFieldName, int nInitData)
    	throws IOException {
    return nextValue(getKeyName(sTableName, sFieldName), nInitData);
	}
    
    
    
    /**
     * 返回下一个唯一Sequences值
     */
    public synchronized int nextValue(String sKeyName) throws IOException {
        return nextValue(sKeyName, 0);
    }
    /**
     * 返回下一个唯一Sequences值
     */
    public synchronized int nextValue(String sKeyName, int nInitData) throws IOException {
        // Lower-casing lets "Users\nID" and "users\nid" share one counter.
        sKeyName = sKeyName.toLowerCase();

        // This fetches a block when the key is not cached. Any positive nInitData also fetches a
        // fresh block, and the rest of the current block is dropped.
        initSeed(sKeyName, nInitData);

        int nBaseValue = Integer.parseInt((String) mapBaseValues
                .get(sKeyName));
        int nSubValue = Integer.parseInt((String) mapSubValues.get(sKeyName));

        nSubValue++;
        // Example with pool size 20 and a fetched base of 100: calls return 101 to 120. On the
        // 21st call the offset would be 21, so it resets to 1 and a new base is read. With a new
        // base of 120 the call returns 121.
        if (nSubValue > nPoolSize) {
            nSubValue = 1;
            nBaseValue = readSeed(sKeyName, nInitData);
            mapBaseValues.put(sKeyName, "" + nBaseValue);
        }
        // This runs after readSeed, so the "0" that readSeed stored is replaced with the offset
        // just used.
        mapSubValues.put(sKeyName, "" + nSubValue);

        return nBaseValue + nSubValue;
    }
    
    /**
     * 读取当前值
     * @param sKeyName
     * @return
     * @throws IOException
     */
    public int currentValue(String sKeyName) throws IOException {
    	sKeyName = sKeyName.toLowerCase();
    	
    	// An uncached key triggers a fetch first. The result is then the new base, with no value
    	// handed out yet from that block.
    	initSeed(sKeyName);
    	
    	int nBaseValue = Integer.parseInt((String) mapBaseValues
                .get(sKeyName));
        int nSubValue = Integer.parseInt((String) mapSubValues.get(sKeyName));
        
    	return nBaseValue + nSubValue;
    }
    
    /**
     * 读取当前值
     * @param sTableName
     * @param sFieldName
     * @return
     * @throws IOException
     */
    public int currentValue(String sTableName, String sFieldName)
    		throws IOException {
    	return currentValue(getKeyName(sTableName, sFieldName));
	}

    private void initSeed(String sKeyName) throws IOException {
    	initSeed(sKeyName, 0);
    }
    
    /**
     * 初始化种子数据
     * @param sKeyName
     * @param nInitData: 指定初始化开始值
     * @throws IOException
     */
    private void initSeed(String sKeyName, int nInitData) throws IOException {
        Object obj = mapBaseValues.get(sKeyName);
        if (obj == null || nInitData > 0) {
            readSeed(sKeyName, nInitData);
        }
    }

    /**
     * 从序列服务读取 nPoolSize 个值装入缓冲里
     */
    private int readSeed(String sKeyName, int nInitData) throws IOException {
        int nRet = 0;

        // The number returned by the service becomes the block base. This instance then returns
        // the next nPoolSize integers above it without contacting the service again.
        nRet = seqClient.getNext(connConfig, sKeyName, nPoolSize, nInitData);

        mapBaseValues.put(sKeyName, "" + nRet);
        mapSubValues.put(sKeyName, "0");

        return nRet;
    }

    /**
     * 取出实例
     * 
     * @return Sequences
     */
    public static DBSequences getInstance() {
    	// Uses the application-wide WebConfig as the connection.
    	return getInstance(WebConfig.getInstance());
    }
    
    /**
     * 取出实例
     * 
     * @return Sequences
     */
    public static synchronized DBSequences getInstance(ConnectionConfig connConfig) {
		// Class name, vendor, host, user, password and service are joined with newlines. Configs
		// that agree on all six share one instance and its cache.
		String sSeqKey = connConfig.getClass().getName() + "\n"
				+ connConfig.getDBVendor() + "\n" + connConfig.getDBHost()
				+ "\n" + connConfig.getDBUser() + "\n"
				+ connConfig.getDBPassword() + "\n" + connConfig.getDBService();

		DBSequences seq = (DBSequences) mapSeq.get(sSeqKey);
		if (seq == null) {
			seq = new DBSequences(connConfig);

			mapSeq.put(sSeqKey, seq);
		}

        return seq;
    }

    /**
     * 根据表名和字段名, 生成序列的键名: 表名 + 换行 + 字段名
     * 
     * @param sTableName
     * @param sFieldName
     * @return
     */
    public static String getKeyName(String sTableName, String sFieldName) {
        return sTableName + "\n"
        + sFieldName;
    }
}
