/*
 * Stand-in for the FE program on a PC (the emulator host that the app remote-controls), for runs and tests on
 * this machine. It speaks the app's wire protocol on 127.0.0.1: TCP port 50600, one connection per channel
 * (SENS, TOCH, CAPT), each message a length byte and that many bytes of UTF-8 text. It prints every message
 * that it receives, answers the app list, its version and the capture requests with frames that it draws
 * itself, and announces itself over UDP to 127.0.0.1 port 5060, where the app listens.
 */
package com.talsatia.mobile;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class FEStandIn {

	/** Every message received, as "<channel> <text>", in order of arrival. */
	public final List<String> received = new CopyOnWriteArrayList<String>();

	/** When set, a frame's header goes out without its image, as from an FE that stalls in the middle of a frame. */
	public volatile boolean stallFrames;

	private final String name;
	private final String version;
	private final String rotation;
	private final String[] apps;
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private ServerSocket server;
	private DatagramSocket udp;
	private volatile boolean running;
	private int frameNumber = 0;

	/** Each app is "name:package:activity". */
	public FEStandIn(String name, String version, String rotation, String... apps) {
		this.name = name;
		this.version = version;
		this.rotation = rotation;
		this.apps = apps;
	}

	public void Start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", Global.PORT));
		udp = new DatagramSocket();
		running = true;
		StartThread(new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket socket = server.accept();
						sockets.add(socket);
						StartThread(new Runnable() {
							public void run() {
								Serve(socket);
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		StartThread(new Runnable() {
			public void run() {
				byte[] announce = ("fe:" + name + "\n").getBytes();
				while (running) {
					try {
						udp.send(new DatagramPacket(announce, announce.length, InetAddress.getByName("127.0.0.1"), Global.UDP_PORT));
						Thread.sleep(2000);
					} catch (Exception e) {
						return;
					}
				}
			}
		});
		System.out.println("FE stand-in " + name + " (version " + version + ") on 127.0.0.1:50600");
	}

	/** Closes every channel, as an FE that has gone away. */
	public void CloseConnections() {
		for (Socket socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		sockets.clear();
	}

	public void Stop() throws IOException {
		running = false;
		server.close();
		udp.close();
		CloseConnections();
	}

	private static void StartThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private void Serve(Socket socket) {
		try {
			DataInputStream input = new DataInputStream(socket.getInputStream());
			final OutputStream output = socket.getOutputStream();
			byte[] tag = new byte[4];
			input.readFully(tag);
			String channel = new String(tag, "UTF-8");
			if (channel.equals("SENS")) {
				output.write((rotation + "\n").getBytes("UTF-8"));
			}
			Thread capture = null;
			while (true) {
				int length = input.read();
				if (length < 0) {
					break;
				}
				byte[] text = new byte[length];
				input.readFully(text);
				String message = new String(text, "UTF-8");
				received.add(channel + " " + message);
				System.out.println("FE " + channel + " <- " + message);
				if (message.equals("feApplst")) {
					SendAppList(output);
				} else if (message.equals("feVersion")) {
					Send(output, "feVersion:" + version, null);
				} else if (message.equals("feManualCapture") || message.equals("touchUpCapture")) {
					Send(output, message + ":", Frame());
				} else if (message.startsWith("startCapture:")) {
					final int rate = Integer.parseInt(message.substring("startCapture:".length()));
					if (capture != null) {
						capture.interrupt();
					}
					capture = new Thread(new Runnable() {
						public void run() {
							try {
								while (!Thread.currentThread().isInterrupted()) {
									Send(output, "feAutoImage:", Frame());
									Thread.sleep(rate);
								}
							} catch (Exception e) {
							}
						}
					});
					capture.setDaemon(true);
					capture.start();
				} else if (message.equals("stopCapture") && capture != null) {
					capture.interrupt();
					capture = null;
				}
			}
			if (capture != null) {
				capture.interrupt();
			}
		} catch (IOException e) {
			System.out.println("FE channel closed: " + e);
		}
	}

	/** Writes a header (with the payload's size after it, when there is a payload), then the payload. */
	private void Send(OutputStream output, String header, byte[] payload) throws IOException {
		synchronized (output) {
			byte[] text = (payload == null ? header : header + payload.length).getBytes("UTF-8");
			output.write(text.length);
			output.write(text);
			if (payload != null && !stallFrames) {
				output.write(payload);
			}
			output.flush();
		}
	}

	private void SendAppList(OutputStream output) throws IOException {
		synchronized (output) {
			Send(output, "apkLstCount:" + apps.length, null);
			for (int i = 0; i < apps.length; i++) {
				String[] parts = apps[i].split(":");
				byte[] appName = parts[0].getBytes("UTF-8");
				byte[] pkgName = parts[1].getBytes("UTF-8");
				byte[] activity = parts[2].getBytes("UTF-8");
				byte[] icon = Png(96, 96, Color.getHSBColor(i / 7f, 0.8f, 0.9f), 0);
				Send(output, "apkItem:" + appName.length + ":" + pkgName.length + ":" + activity.length + ":" + icon.length, null);
				output.write(appName);
				output.write(pkgName);
				output.write(activity);
				output.write(icon);
			}
			Send(output, "apkLstEnd", null);
		}
	}

	/** A new frame each call: its colour and its bar move on from one frame to the next. */
	private synchronized byte[] Frame() throws IOException {
		frameNumber++;
		return Png(160, 120, Color.getHSBColor(frameNumber / 12f, 0.7f, 0.8f), frameNumber);
	}

	/** A solid image, with a white bar whose place gives the frame number (0: no bar). */
	private static byte[] Png(int width, int height, Color color, int bar) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		if (bar > 0) {
			g.setColor(Color.WHITE);
			g.fillRect(bar * 8 % width, 0, 8, height);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}
}
