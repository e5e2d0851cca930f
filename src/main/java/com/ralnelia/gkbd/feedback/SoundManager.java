package com.ralnelia.gkbd.feedback;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.gkbd.key.KeyDefinition;
import com.ralnelia.gkbd.language.LanguageList;
import com.ralnelia.gkbd.util.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class SoundManager {
	protected static SoundManager instance;

	public static SoundManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new SoundManager(ctx);
		}
		return instance;
	}

	/**
	 * The default volume is level 5, giving 0.5.
	 */
	protected SoundManager(Context ctx) {
		context = ctx;
		setVolume(5);
	}

	/**
	 * 볼륨을 설정한다. 0 = 무음 (0.0) ~ 10 = 10단계 (1.0)
	 * 
	 * @param volumeLevel
	 *            소리 단계 (최대 10단계)
	 */
	public void setVolume(int volumeLevel) {
		if (volumeLevel < 0)
			volumeLevel = 0;
		if (volumeLevel > 10)
			volumeLevel = 10;
		// Level 3 gives 0.3; the value only gates playback at 0 and is not passed to the player.
		volume = volumeLevel / 10.0f;
	}

	/**
	 * 매체에서 해당 키에 대한 파일을 sound data 로부터 가져와서 가상 파일 형태로 만들어서
	 * items(Hashtable)에 넣는다. 
	 * 데이터가 들어 있는 파일(전체)를 temp dir에 먼저 생성한다.
	 * 각각의 개별 파일은 이 파일의 offset 으로 저장된다. 
	 * 이미 load된 키는 다시 load 하지 않는다. 강제로 reload 하려면 clear가 필요하다. 
	 * @param key
	 */
	public void loadKey(String key) {
		// Playback is stopped before anything else, so the player never reads a data file that is
		// about to be replaced.
		stopPlayback();
		
		// 지원 언어 셋이 아니라면 리턴
		if (!LanguageList.getInstance().hasLanguage((CharSequence) key)) {
			return;
		}
		
		String datafileName = "keytosound_"+ key;
		int fileId = 0;
		Resources res = this.context.getResources();
        fileId = res.getIdentifier(datafileName, "raw", this.context.getPackageName());
		
		// A language without a sound resource still records currentKey, so lookups use its name
		// rules but find no items.
		if (fileId <= 0) { // 해당 데이터가 리소스에 없다면.
			clear();
			currentKey = key;
			return;
		}
		if (currentKey != null && currentKey.equals(key)) {
			// 이미 로드 되었다면 무시
			return;
		}
		if (currentKey == null || !currentKey.equals(key)) {
			clear(); // 예전 아이템을 clear.
		}
		currentKey = key;

		InputStream rawDataStream = null;
		try {
			rawDataStream = res.openRawResource(fileId);
		} catch (Exception e) {
			Log.e("TSS", "can't find Data:" + datafileName);
			return;
		}
		// Raw format: a big-endian int count, then count fixed-size names, then count+1 offsets
		// whose last entry marks the end of the data.
		int fileCount = readInt(rawDataStream);
		if (fileCount <= 0) {
			Log.e("TSS", "NO data in stream :" + datafileName);
			return;
		}
		String fileNames[] = new String[fileCount];
		// The extra slot lets the last file's length be taken as the difference of the last two
		// offsets.
		int fileOffsets[] = new int[fileCount + 1];
		int i = 0;

		// Read file names
		for (i = 0; i < fileCount; i++) {
			fileNames[i] = readString(rawDataStream);
		}
		// fileOffsets[last] = end of RAW FILE.
		// Last offset to calculate last file's length.
		for (i = 0; i < fileCount + 1; i++) {
			fileOffsets[i] = readInt(rawDataStream);
		}

		int tempFileOffset;
		FileOutputStream tempFileOutputStream = null;

		try {
			if (items == null) {
				items = new Hashtable<String, SoundItem>();
			} else {
				items.clear();
			}
			// Write temp files
			tempFile = File.createTempFile("tss", ".sound");
			tempFileOutputStream = new FileOutputStream(tempFile);
			tempFileOffset = 0;
			for (i = 0; i < fileCount; i++) {
				// Each sound is written as header, data, then padding, and its SoundItem covers
				// all three so it plays as one stand-alone clip.
				tempFileOutputStream.write(frameHeader);
				int len = fileOffsets[i + 1] - fileOffsets[i];
				copyBytes(tempFileOutputStream, rawDataStream, len);
				int fileLenWithPadding = len + frameHeader.length
						+ writePadding(tempFileOutputStream, 1);
				SoundItem item = new SoundItem(fileNames[i], tempFileOffset,
						fileLenWithPadding);
				items.put(fileNames[i], item);
				// Items are laid out back to back, so each offset is the running sum of the
				// earlier lengths.
				tempFileOffset += fileLenWithPadding;
			}
			try {
				tempFileOutputStream.close();
			} catch (Exception e) {
			}
			tempFileOutputStream = null;
			// This stream is kept open so playSound can take its FileDescriptor for the player.
			dataStream = new FileInputStream(tempFile);

		} catch (Exception e) {
			e.printStackTrace();
			// On failure, clear() also resets currentKey, so the same key is loaded again on the
			// next call.
			clear();
			if (items != null) {
				items.clear();
				items = null;
			}
		} finally {

			try {
				rawDataStream.close();
			} catch (Exception e) {
			}
			try {
				tempFileOutputStream.close();
				tempFileOutputStream = null;
			} catch (Exception e) {
			}
			try {
				if (rawDataStream != null) {
					rawDataStream.close();
				}
			} catch (Exception e) {
			}
		}
	}
	private void stopPlayback()
	{
		if (playerThread != null) {
			playerThread.clearQueue();
			playerThread.shutdown();
			playerThread = null;
		}
	}
	
	/**
	 * soundName 에 해당하는 sound 를 플레이한다. 볼륨이 0이면 플레이하지 않고 true를 리턴한다.
	 * 
	 * @param soundName : 플레이하고자 하는 KeyName String (SoundItem을 찾을 수 있는 이름)
	 */
	public boolean playSound(String soundName) {
		try {
			// Volume 0 counts as success without any lookup.
			if (volume == 0.0f)	return true;
			ArrayList<SoundItem> items = buildQueue(resolveKeyName(currentKey, soundName));
			if (items == null)
				return false;
	
			FileDescriptor fd = dataStream.getFD();
			
			if (fd != null) {
				// The thread starts lazily and is dropped by stopPlayback, so a new one is created
				// after each load or clear.
				if (playerThread == null) {
					playerThread = new SoundPlayerThread(fd);
					playerThread.start();
				}
				playerThread.enqueueAll(items);
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	private ArrayList<SoundItem> buildQueue(String strItem) {
		if (strItem == null) {
			return null;
		}
		// The name is resolved a second time; both passes use the same rules, and after
		// lowercasing the result does not change again.
		SoundItem item = findItem(resolveKeyName(currentKey, strItem));
		// soundName(스트링)을 실제 items의 hastable 키로 변환 시켜주는 작업. 소문자등 포함 
		if (item != null) {
			ArrayList<SoundItem> items = new ArrayList<SoundItem>();
			items.add(item);
			return items;
		}
		return null;
	}

	private SoundItem findItem(String soundName) {
		SoundItem item = null;
		if (soundName == null)
			return item;

		if (soundName.length() > 0 && items != null) {
			item = items.get(soundName);
		}

		return item;
	}
	
	/**
	 * 주어진 key 에 대한 사운드를 찾아서 플레이한다. 
	 * key.label 또는 key.shiftLabel 이 SoundItem 에 등록되어 있어야 한다.
	 * 
	 * @param keydef
	 */
	public boolean playKeyPress(KeyDefinition keydef) {
		if (keydef == null) {
			return true;
		}

		String soundName = null;
		
		// The shift state comes from the shared DisplayInfo, not from the key itself.
		if (DisplayInfo.getInstance(this.context).isShifted()) {
			soundName = keydef.shiftLabel;
		} else {
			soundName = keydef.label;
		}

		// shiftLabel이 없거나 길이가 0 인것 같은 경우에는 그냥 현재 레이블 재생.
		if (soundName == null || soundName.length() < 1) {
			soundName = keydef.label;
		}

		soundName = resolveKeyName(currentKey, soundName); // SoundItem에
															// imk에 연동되는
															// Name으로 변환.

		switch (keydef.keyCode) {
		case KeyEvent.KEYCODE_SHIFT_LEFT:
		case KeyEvent.KEYCODE_SHIFT_RIGHT:
			soundName = "vk_shift";
			break;
		case KeyEvent.KEYCODE_DEL:
			soundName = "vk_back";
			break;
		case KeyEvent.KEYCODE_ENTER:
			soundName = "vk_return";
			break;
		case KeyEvent.KEYCODE_SPACE:
			soundName = "vk_space";
			break;
		}
		if (soundName != null && soundName.length() > 0) {
			return playSound(soundName);
		}
		return true;
	}

	/**
	 * 재생을 멈추고 dataStream, items, temp 파일을 해제한다.
	 */
	public void clear() {
		stopPlayback();
		

		// dataStream may be null here; the exception that causes is swallowed.
		try {
			dataStream.close();
		} catch (Exception e) {
		}
		
		dataStream = null;

		if (items != null) {
			items.clear();
		}

		try {
			if (tempFile != null) {
				tempFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		tempFile = null;
		currentKey = null;
	}

	/**
	 * soundName을 파라미터로 받는다. Language 를 체크해서 soundName 을 소문자 변경, 기타
	 * 문자변경 시켜서 리턴한다.
	 * 
	 * @param currentKey : 현재 언어 키
	 * @param soundName : soundName (by keyLabel 변환된 키)
	 * @return 실제 key라벨 (imk key의 이름, 혹은 변환된 키)
	 */
	protected static String resolveKeyName(String currentKey, String soundName) {

		if (soundName == null || soundName.length() <= 0) {
			return soundName;
		}
		
		
		int soundNameLen = soundName.length();
		boolean convertToLower = true;
		
		if (currentKey != null && currentKey.equalsIgnoreCase("tr")) {
			if (soundName.equals("I")) {
				soundName = "\u0131"; // small I for Turkish language 
				convertToLower = false;
			} else if (soundName.equals("\u0130")) {
				soundName = "i"; // big I for Turkish language
				convertToLower = false;
			}
		}
		if (convertToLower) {
			soundName = StringUtils.toLower(soundName);
		}
		
		// The length is taken before lowercasing, so the one-char branch follows the original
		// label.
		if (soundNameLen == 1) {
			// 한 글자이면 전각 문자와 각 언어의 숫자를 ASCII 문자로 바꾼다.
			char originalChar = soundName.charAt(0);
			char oneChar = originalChar;
			
			// A~Z 유니코드 전각
			if (oneChar >= '\uff21' && oneChar <= '\uff3a') {
				// Full-width letters map to ASCII lowercase; FF23 turns into 'c'.
				oneChar = (char)(oneChar - '\uFF21');
				oneChar = (char)(oneChar + 'a');
			}
			// a~z 유니코드 전각
			else if (oneChar >= '\uff41' && oneChar <= '\uff5a') {
				oneChar = (char)(oneChar - '\uFF41');
				oneChar = (char)(oneChar + 'a');
			}
			// 0~9 유니코드 전각
			else if (oneChar >= '\uff10' && oneChar <= '\uff19') {
				oneChar = (char)(oneChar - '\uFF10');
				oneChar = (char)(oneChar + '0');
			}
			// 0~9 아랍 숫자
			else if (oneChar >= '\u0660' && oneChar <= '\u0669') {
				// Arabic-Indic digits map to ASCII; U+0663 turns into '3'.
				oneChar = (char)(oneChar - '\u0660');
				oneChar = (char)(oneChar + '0');
			}
			// 0~9 페르시아 숫자
			else if (oneChar >= '\u06F0' && oneChar <= '\u06F9') {
				oneChar = (char)(oneChar - '\u06F0');
				oneChar = (char)(oneChar + '0');
			}
			// 0~9 데바나가리 숫자
			else if (oneChar >= '\u0966' && oneChar <= '\u096F') {
				oneChar = (char)(oneChar - '\u0966');
				oneChar = (char)(oneChar + '0');
			}
			
			if (oneChar != originalChar) {
				soundName = String.valueOf(oneChar);
			}
		}
		else {
			// A two-letter "ss" label maps to the sharp s character, so both forms find the same
			// sound.
			if (soundName.equalsIgnoreCase("ss")) {
				soundName = "\u00DF";
			}
		}

		return soundName;
	}

	private static int readInt(InputStream input) {
		int j = 0;
		for (int i = 0; i < 4; i++) {
			j <<= 8;
			try {
				// read() returns -1 at end of stream, and OR-ing that in fills every bit, so a
				// short stream gives -1 rather than an exception.
				j |= input.read();
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		return j;
	}

	private static String readString(InputStream input) {
		// Read Character and append to StringBuffer.
		// If meet zero (terminator), then
		// keep reading only till predefined strSize
		StringBuffer sb = new StringBuffer();

		// Each name takes exactly 20 two-byte chars; chars after the first 0 are read and thrown
		// away to keep the stream aligned.
		int strSize = 20;
		boolean endOfString = false;
		int checkCounter = 0;
		try {
			while (checkCounter < strSize) {
				char aChar = (char) ((input.read() << 8) | input.read());
				if (aChar == 0) {
					endOfString = true;
				} else {
					if (!endOfString) {
						sb.append(aChar);
					}
				}
				checkCounter++;
			}
		} catch (Exception e) {
			return null;
		}

		// Names are stored lowercase to match the lowercasing in resolveKeyName.
		String strRet = StringUtils.toLower(sb.toString());
		return strRet;
	}

	private static void copyBytes(OutputStream out, InputStream in, int size)
			throws IOException {
		byte[] bytes = new byte[size];
		int total = 0;
		// A negative read at end of stream also lowers total before the break, but the whole
		// buffer, short or not, is still written.
		while (true && size - total > 0) {
			int read = in.read(bytes, total, size - total);
			total += read;
			if (read <= 0) {
				break;
			}
		}
		out.write(bytes);
		out.flush();
	}

	private static int writePadding(OutputStream out, int padCount)
			throws IOException {
		int paddedLen = 0;
		for (int i = 0; i < padCount; i++) {
			out.write(silencePadding);
			paddedLen += silencePadding.length;
		}

		return paddedLen;
	}

	private File tempFile;
	private FileInputStream dataStream;
	private String currentKey;
	private Context context;
	private float volume;
	private Hashtable<String, SoundItem> items;
	SoundPlayerThread playerThread;

	/**
	 * temp 파일에서 각 사운드 데이터 앞에 붙이는 헤더.
	 */
	static final byte[] frameHeader = { 0x23, 0x21, 0x41, 0x4D, 0x52,
			0x2D, 0x57, 0x42, 0x0A };
	/**
	 * temp 파일에서 각 사운드 데이터 뒤에 붙이는 패딩.
	 */
	static final byte[] silencePadding = { 4, 16, 32, 0, 33, 28, 20, -48, 17, 64, 76, -63, -96, 80, 0, 0, 68, 48, 4, 0, 48, 0, 33,
			-99, 109, 33, 4, -32, 106, -38, -112, -16, 0, 96, 48, -16, 4, 16, 48, 0, 40, 28, -91, -59, 3, -9, 21, 94,
			-110, 82, 0, 16, 2, 80, 4, 0, 49, 0, 57, -100, 79, 34, 4, -16, 122, -42, 64, -96, -128, 32, 32, 64, 4, 16,
			48, 0, 32, 29, 69, -61, -61, -49, 5, 83, -64, 0, 0, 0, -128, -128, 4, 0, 48, 0, 33, -100, -52, 35, -60, -4,
			122, -47, -32, 64, 0, 0, 16, -16 };
}
