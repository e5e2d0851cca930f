/*
 * Records one sound's byte range in the shared temp file, which the player passes to
 * setDataSource.
 */
package com.ralnelia.gkbd.feedback;

class SoundItem
{
	public String name;
	public int offset;
	public int length;
	
	public SoundItem(String name, int offset, int length) throws Exception
	{
		if (name == null || name.length() < 1 || length < 1) {
			throw new Exception("TSKeyToSoundItem INVALID PARAM");
		}
		this.name = name;
		this.offset = offset;
		this.length = length;
	}
}
