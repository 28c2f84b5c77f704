/*
 * Sends one admin command to a server on the local machine and prints its reply. main takes the
 * command and an optional port, defaulting to 9009, and builds a client for 127.0.0.1. sendCommand
 * then opens the socket, writes one protocol packet for "reload" or "stop", and reads until the
 * server ends the stream. It prints the collected text to stderr. The socket is kept in a field so
 * the finally block can close it on every path.
 */
package com.nornevik.maplecat.startup.local;

import com.nornevik.maplecat.njp.GenericNjp13Request;
import com.nornevik.maplecat.njp.Njp13CommonRequestFactory;
import com.nornevik.maplecat.njp.Njp13Packet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * Maplecatに対してローカルでコマンドを送信するための
 * クライアントクラスです。
 */
public class LocalAdminClient
{
	 /**
	  * Stays null until the connection succeeds, which is why the finally block checks it before
	  * closing.
	  */
	 Socket clientSocket = null;
	 
	// 一時バッファサイズ
	 final static int REQ_BUFF_SIZE = 2048;
	 
	 // 終端記号
	final static String EOL = "\r\n";
	
	// リクエスト受信バッファ
	protected byte[] req_buff;
	
	// 接続先ホスト名、ポート
	String server_host = "";
	int server_port = 0;
	
	 // クライアントソケットのタイムアウト
	int client_socket_timeout = 10;
	
	
	/**
	 * ローカルでサーバを操作する場合に使うコネクタクラスです。
	 * 
	 * @param server_host  接続先サーバのホスト名
	 * @param server_port  接続先サーバのポート番号
	 */
	protected LocalAdminClient(String server_host, int server_port)
	{
		// One 2048-byte buffer is reused for every read, and each chunk is appended to the
		// response text.
		req_buff = new byte[REQ_BUFF_SIZE];
		this.server_host = server_host;
		this.server_port = server_port;
	}
	
	
	/**
	 * サーバへコマンドを送信し、レスポンスを表示します。
	 * 
	 * @param cmd_str 送信するコマンド str
	 */
	protected void sendCommand(String cmd_str)
	throws Exception
	{
		try
		{
			// ---------------------------------------------------------------
			// サーバへ接続し、レスポンスを受け取る準備
			// ---------------------------------------------------------------
			clientSocket = new Socket(server_host, server_port);
			InputStream clientRequestInputStream = clientSocket.getInputStream();
			
			// サーバへリクエストを送信する準備 
			OutputStream outputStream = clientSocket.getOutputStream();
			
			// リクエスト処理
			Njp13CommonRequestFactory njp13CommonRequestFactory = new Njp13CommonRequestFactory();
			
			// コマンドに応じたリクエストを送る
			GenericNjp13Request njp13Request = null;
			// Matching is exact and case-sensitive. Any other string throws before anything is
			// written, and the finally block still closes the socket.
			if (cmd_str.equals("reload"))
			{
				// reload
				njp13Request = njp13CommonRequestFactory.createRequest(Njp13CommonRequestFactory.RELOAD);
			}
			else if (cmd_str.equals("stop"))
			{
				// stop
				njp13Request = njp13CommonRequestFactory.createRequest(Njp13CommonRequestFactory.SHUTDOWN);
			}
			else
			{
				// The outer catch below passes this on to the caller.
				throw new RuntimeException("Unknow command string: " + cmd_str);
			}
			
			// Only the first packet of the request is taken, and it is written up to its data
			// length rather than the whole backing buffer.
			Njp13Packet njp13Packet = njp13Request.nextPacket();
			outputStream.write(njp13Packet.getByteBuffer(), 0, njp13Packet.getPacket_data_length());
			
			String res_str = "";
			
			int temp_byte = 0;
			
			StringBuffer strBuffer = new StringBuffer();
			
			try
			{
				// 読み進め
				int read_len;
				// The loop ends only when read returns -1, meaning the server has closed its side,
				// so the full reply is read before anything is printed.
				while ((read_len = clientRequestInputStream.read(req_buff)) != -1)
				{
					// Bytes are decoded with the platform default charset.
					strBuffer.append(new String(req_buff, 0, read_len));
				}
			}
			catch (SocketException se)
			{
				
			}
			
			// サーバからのレスポンスを取得して表示
			String response_str = strBuffer.toString();
			// An empty reply, for example when the server closes without writing, prints "No
			// Response." instead.
			if (!response_str.equals(""))
			{
				System.err.println("Response: " + response_str);
			}
			else
			{
				System.err.println("No Response.");	
			}
		}
		catch (Exception e)
		{
			// Rethrowing still runs the finally block, so the socket is closed before main prints
			// the stack trace.
			throw e;
		}
		finally
		{
			if (clientSocket != null)
			{
				clientSocket.close();
			}
		}
	}
	
	
	/**
	 * メインメソッド
	 * @param args
	 */
	public static void main(String[] args)
	{
		if (args.length != 0)
		{
			String cmd_str = args[0];
			try
			{
				int port = 9009;
				
				// ポート番号の指定
				if (args.length > 1)
				{
					// A non-numeric port throws NumberFormatException, which the catch below turns
					// into a stack trace and exit code -1.
					port = Integer.parseInt(args[1]);
				}
				
				LocalAdminClient client = new LocalAdminClient("127.0.0.1", port);
				client.sendCommand(args[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.exit(-1);
			}
		}
		else
		{
			// Without a command the usage text is printed and the process exits with -1.
			System.err.println("no command specified.");
			System.err.println("stop - stop the server.");
			System.err.println("reload - reload the server.");
			System.exit(-1);
		}
	}
}
