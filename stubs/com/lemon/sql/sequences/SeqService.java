/*
 * Stand-in for the sequence service, a separate server that SeqClient.getNext talks to and that
 * this code base does not hold. It keeps one counter per (database, sequences name) in memory.
 * Request: an int length, then that many bytes of "&database=...&sequences_name=...&pool_size=N
 * &init_data=M". Answer: one int, the base of the reserved block (the client hands out base+1 up
 * to base+pool_size). A new name starts at init_data; init_data raises a counter that is below it.
 * Start: java -cp target/classes com.lemon.sql.sequences.SeqService [port]
 */
package com.lemon.sql.sequences;

import com.lemon.toolkit.Convertor;
import com.lemon.toolkit.KeyValuesParse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class SeqService {
	private final Map mapCounters = new HashMap();

	/**
	 * Reserves nPoolSize values of one sequence and gives the base of the block.
	 */
	public synchronized int reserve(String sDatabase, String sName, int nPoolSize, int nInitData) {
		String sKey = sDatabase + "\n" + sName;
		Integer nCounter = (Integer) mapCounters.get(sKey);
		int nBase = nCounter == null ? nInitData : Math.max(nCounter.intValue(), nInitData);
		mapCounters.put(sKey, Integer.valueOf(nBase + Math.max(nPoolSize, 1)));
		return nBase;
	}

	private void answer(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			byte[] aRequest = new byte[in.readInt()];
			in.readFully(aRequest);
			KeyValuesParse kv = new KeyValuesParse();
			kv.setSettingString(new String(aRequest));
			int nBase = reserve(kv.getKeyValue("database"), kv.getKeyValue("sequences_name"),
					Convertor.toInt(kv.getKeyValue("pool_size"), SeqConst.POOL_SIZE), Convertor.toInt(kv.getKeyValue("init_data")));
			new DataOutputStream(socket.getOutputStream()).writeInt(nBase);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e = null;
			}
		}
	}

	/**
	 * Listens on the loopback port (0 for a free one) in a background thread.
	 */
	public ServerSocket start(int nPort) throws IOException {
		final ServerSocket server = new ServerSocket(nPort, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						final Socket socket = server.accept();
						new Thread(new Runnable() {
							public void run() {
								answer(socket);
							}
						}).start();
					} catch (IOException e) {
						e = null;
					}
				}
			}
		}, "SeqService");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int nPort = args.length > 0 ? Integer.parseInt(args[0]) : SeqConst.PORT;
		new SeqService().start(nPort);
		System.out.println("SeqService listening on 127.0.0.1:" + nPort);
		Thread.currentThread().join();
	}
}
