/*
 * Records mono 16-bit PCM from the microphone at 8000 Hz on a background task and writes it to a
 * .raw file next to filePath until stopRecord clears the static isVoice flag. It then writes that
 * audio to filePath behind a 44-byte WAV header and deletes the raw file. doInBackground sizes the
 * buffers, opens AudioRecord, runs the read-and-write loop and calls copyWaveFile, which writes
 * the header through WriteWaveFileHeader before copying the samples. Because isVoice is static,
 * stopRecord on any instance ends every running recording loop.
 */
package com.rallanex.asip.general;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//===============================================================
//	Class :	VoiceRecord
//===============================================================
public class VoiceRecord extends AsyncTask<Object, Object, Object> {
	private static final String TAG = "VoiceRecord";
	/**
	 * Static, so the constructor's this.isVoice writes the shared flag.
	 */
	public static boolean isVoice = false; //记录是否在录音：true录音，false停止
	private static final int DEFAULT_TIMER_INTERVAL = 20; // 20ms
	private static final short DEFAULT_CHANNELS = 1;
	private static final short DEFAULT_BIT_SAMPLES = 16; //编码位数
	/**
	 * Samples per read period: 8000 * 20 / 1000 = 160.
	 */
	private int framePeriod = 0;
	private int timerInterval = DEFAULT_TIMER_INTERVAL;
	private FileOutputStream fos;
	private int bitSample = DEFAULT_BIT_SAMPLES;
	private int channel = DEFAULT_CHANNELS;
	private int samplerate = 8000;
	private String filePath;
	private byte[] buf;
	private String testPath;
	private static final int RECORD_BUFFER_TIMES_FOR_FRAME = 10;
	
	
	/**
	 * filePath must contain ".aac"; the raw file's name is the text before the last ".aac"
	 * followed by ".raw".
	 */
	public VoiceRecord(boolean isVoice, String filePath) {
		this.isVoice = isVoice;
		this.filePath = filePath;
	}
	
	public VoiceRecord() {
		
	}
	
	public void stopRecord() {
		isVoice = false;
	}
	
	/**
	 * 这里将要转换的PCM文件传进来就OK，不需要再去人为的去创建输入输出文件。
	 * 转换完成后删除PCM文件。
	 */
	@SuppressWarnings("resource")
	private void copyWaveFile(String inFilename, String outFilename) {// 这里将要转换的PCM文件传进来就OK
		// Does nothing when either name is null.
		if(null!=inFilename&&null!=outFilename){
		FileInputStream in = null;
		FileOutputStream out = null;
		File infile = new File(inFilename);
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = 8000; // 采样率
		int channels = 1; // 数据通道，是否为立体声
		// 1 channel * 8000 Hz * 16 bits / 8 = 16000 bytes per second.
		long byteRate = (1 * 8000 * 16) / 8; // 每秒的数据量note
		byte[] data = new byte[1024];
		try {
			in = new FileInputStream(infile);
			out = new FileOutputStream(outFilename);
			totalAudioLen = in.getChannel().size();
			// The RIFF size leaves out the 8-byte RIFF id and size field, so it counts 44 - 8 = 36
			// header bytes plus the audio; for example, 3200 audio bytes give 3236.
			totalDataLen = totalAudioLen + 36;
			WriteWaveFileHeader(out, totalAudioLen, totalDataLen, longSampleRate, channels, byteRate);
			int n;
			while ((n = in.read(data)) != -1) {
				out.write(data, 0, n);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The raw file is deleted even when opening or copying failed.
			infile.delete();
		}
		}
	}

	/**
	 * 任何一种文件在头部添加相应的头文件才能够确定的表示这种文件的格式。
	 * 
	 * @param out
	 * @param totalAudioLen
	 * @param totalDataLen
	 * @param longSampleRate
	 * @param channels
	 * @param byteRate
	 * @throws IOException
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLen, long totalDataLen, long longSampleRate,
			int channels, long byteRate) throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		// Every multi-byte field is little-endian, lowest byte first; for example, 3236 is written
		// as 0xA4, 0x0C, 0, 0.
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		// 通道数
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区
		header[32] = 2; // channels * bits / 8
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16;
		header[35] = 0;
		// Data chunk
		header[36] = 'd';// data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}
	
	
	@Override
	protected Object doInBackground(Object... arg0) {
		AudioRecord recorder = null;
		samplerate=8000;
		framePeriod = samplerate * timerInterval / 1000;
		// Example: 160 * 10 * 16 * 1 / 8 = 3200 bytes, which is ten read periods; it is raised
		// below to the platform minimum if smaller.
		int recordBufSize = framePeriod * (RECORD_BUFFER_TIMES_FOR_FRAME) * bitSample * channel / 8;
		
		int nChannelCfgIn;
		if (channel == 1) {
			nChannelCfgIn = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		} else {
			nChannelCfgIn = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		}
		
		int nEncodingFormat;
		if (bitSample == 16) {
			nEncodingFormat = AudioFormat.ENCODING_PCM_16BIT;
		} else {
			nEncodingFormat = AudioFormat.ENCODING_PCM_8BIT;
		}
		Log.v("RecordRun", "recordBufSize = " + recordBufSize);
		int min = AudioRecord.getMinBufferSize(samplerate, nChannelCfgIn, nEncodingFormat);
		
		Log.v("RecordRun", "min = " + min);
		
		if (recordBufSize < min) {
			recordBufSize = min;
			Log.v("RecordRun", "PCM recorder increasing buffer size to " + recordBufSize);
		}
		
		//Create an AudioRecord object.
		if (min <= 0) {
			// Reached when getMinBufferSize returned an error code for these parameters, so
			// recording is abandoned.
			Log.v(TAG, "VoiceRecord: run(), unsupported sample rate = " + samplerate);
			return null;
		}
		
		try {
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, samplerate, nChannelCfgIn, nEncodingFormat,
					recordBufSize);
			
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) { // 初始化失败
				Log.v(TAG, "VoiceRecord: run(), buffer size=" + recordBufSize + " sample rate=" + recorder.getSampleRate()
						+ " status = " + recorder.getState());
				Log.e("RecordRun", "create AudioRecord error");
				throw (new Exception("create AudioRecord error"));
			}
		} catch (IllegalArgumentException e) {
			// The constructor threw before assignment, so recorder is still null and nothing is
			// recorded.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			// not initialized: nothing is recorded
			recorder = null;
		}
		
		// Each read fills buf with 160 * 1 * 16 / 8 = 320 bytes, which is one 20 ms period.
		if (recorder != null) {
			try {
				// 开始录制
				recorder.startRecording();
				Log.v(TAG, "VoiceRecord: run(), start recording ...");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 定义一个缓冲区
			buf = new byte[framePeriod * channel * bitSample / 8];
			
			//如果设置为录音状态
			if (isVoice) {
				System.out.println("RecordRun is voice");
				// 判断是否有外部存储设备sdcard
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					
					// Example: /x/a.aac gives /x/a.raw.
					testPath = filePath.substring(0, filePath.lastIndexOf(".aac"));
					testPath = testPath + ".raw";
					File test = new File(testPath);
					//测试文件是否存在,如果不存在，则为其分配空间
					if (!test.exists()) {
						try {
							// mkdir creates only the immediate parent; if a deeper directory is
							// missing, createNewFile throws and the task releases the recorder and
							// returns null.
							if( !test.getParentFile().exists() )
								test.getParentFile().mkdir(); // 如果父路径不存在，创建其目录
							test.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							recorder.release();
							return null;
						}
					}
					
					try {
						fos = new FileOutputStream(test);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					
				} else {
					recorder.release();
					return null;
				}
				
				// Loops until stopRecord on any instance clears the static flag. A read that
				// returns zero or an error code is only logged, and the loop goes on.
				while (isVoice) {
					
					try {
						//进行循环，将录制内容 循环写入文件
						
						//读音频数据
						int len = recorder.read(buf, 0, buf.length); 
						
						//将读到的内容写入文件
						if (len > 0) {
							fos.write(buf, 0, len);
						} else {
							Log.v(TAG, "VoiceRecord: run(), failure len = " + len);
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The raw file is closed before copyWaveFile reads it, so its size on disk covers
				// all written samples.
				if (fos != null) {
					try {
						fos.flush();
						//关闭文件的输出流
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				//将PCM文件转换为WAV文件
				copyWaveFile(testPath, filePath);
			}
			
			// Also reached with nothing recorded when isVoice was already false at start.
			try {
				isVoice = false;
				// The recorder is stopped and released only when it is not already in the stopped
				// state.
				if (recorder != null && recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
					//AudioRecord.RECORDSTATE_STOPPED ；录音状态：未在录音 通常通过调用 stop() 是有状态也会变为RECORDSTATE_STOPPED
					recorder.stop();
					recorder.release();
					
				}
				Log.v(TAG, "VoiceRecord: run(), ============Recorder close!!!!");
			} catch (Exception e) {
			}
			// Returns true whenever a recorder was created and null otherwise.
			return true;
		}
		
		
		
		return null;
	}
	
}


// The End of VoiceRecord.java
