/*
 * Turns key codes into characters. Ordinary presses go into a circular queue of 60 slots, tagged
 * with mode 0 from pressKey or mode 1 from pressLetterKey, and readChar takes them out one at a
 * time in order. With numericLock set, digit keys instead cycle through the characters configured
 * for that digit and edit text directly.
 */
package unnamed;

public final class MultiTapInput {
  private char[][] keyChars;
  
  private short readIndex, writeIndex;
  
  public byte lastMode;
  
  public char lastChar;
  
  public boolean inputEnabled = true;
  
  public boolean letterMode = true;
  
  private byte[] pendingModes;
  
  private char[] pendingChars;
  
  public boolean hasPending = false;
  
  private boolean numericLock = false;
  
  private int cycleIndex = 0;
  
  private long lastKeyTime;
  
  public StringBuffer text;
  
  public MultiTapInput(String layout) {
    setKeyChars(layout);
  }
  
  /**
   * The layout lists the characters for keys 0..9, separated by '^', so the split must yield at
   * least ten entries, and a null entry leaves that key with no characters. The method also clears
   * text, which cycleKeyChars needs to be set before use.
   */
  public final void setKeyChars(String layout) {
    char[][] chars = new char[10][];
    String[] groups = RandomUtil.split(layout, '^');
    for (int i = 0; i < chars.length; i++) {
      String str;
      if ((str = groups[i]) != null) {
        chars[i] = new char[str.length()];
        for (int j = 0; j < str.length(); j++)
          chars[i][j] = str.charAt(j); 
      } else {
        chars[i] = new char[0];
      } 
    } 
    initBuffers(chars, 60);
    this.numericLock = false;
    this.cycleIndex = 0;
    this.text = null;
  }
  
  /**
   * Resets the queue to empty, with the read and write positions both at 0.
   */
  private void initBuffers(char[][] chars, int capacity) {
    this.keyChars = chars;
    this.writeIndex = 0;
    this.readIndex = 0;
    this.pendingModes = new byte[capacity];
    this.pendingChars = new char[capacity];
    this.hasPending = false;
  }
  
  public final synchronized char readChar() {
    // '\b' is the no-character marker, as with Device.charAt.
    if (!this.hasPending)
      return '\b'; 
    this.lastMode = this.pendingModes[this.readIndex];
    this.lastChar = this.pendingChars[this.readIndex];
    advanceRead();
    return this.lastChar;
  }
  
  public final synchronized void pressKey(int keyCode) {
    if (this.inputEnabled) {
      if (this.numericLock) {
        handleKey((byte)0, keyCode);
        return;
      } 
      int i;
      // Digit keys enqueue their digit character directly; any other key goes through
      // Device.charAt.
      if ((i = digitForKey(keyCode)) != -1) {
        enqueue((byte)0, "0123456789".charAt(i));
        return;
      } 
      char c;
      if ((c = Device.charAt(keyCode)) != '\b')
        enqueue((byte)0, c); 
    } 
  }
  
  public final synchronized void pressLetterKey(int keyCode) {
    // Skipped when letter mode is off or when numericLock is on.
    if (!this.letterMode | this.numericLock)
      return; 
    int i;
    if ((i = digitForKey(keyCode)) != -1) {
      // Mode 1 marks characters from pressLetterKey, and mode 0 those from pressKey. readChar
      // exposes the mode as lastMode.
      enqueue((byte)1, "0123456789".charAt(i));
      return;
    } 
    char c;
    if ((c = Device.charAt(keyCode)) != '\b')
      enqueue((byte)1, c); 
  }
  
  private synchronized void handleKey(byte mode, int keyCode) {
    int i;
    if ((i = digitForKey(keyCode)) != -1) {
      cycleKeyChars(i);
      return;
    } 
    char c;
    if ((c = Device.charAt(keyCode)) != '\b')
      enqueue((byte)0, c); 
  }
  
  /**
   * Key codes 48..57, which are the character codes of '0'..'9', map to digits 0..9; everything
   * else gives -1.
   */
  private int digitForKey(int keyCode) {
    switch (keyCode) {
      case 48:
        return 0;
      case 49:
        return 1;
      case 50:
        return 2;
      case 51:
        return 3;
      case 52:
        return 4;
      case 53:
        return 5;
      case 54:
        return 6;
      case 55:
        return 7;
      case 56:
        return 8;
      case 57:
        return 9;
    } 
    return -1;
  }
  
  private void cycleKeyChars(int digit) {
    long l = System.currentTimeMillis();
    if (digit < 0 || digit >= this.keyChars.length || this.keyChars[digit].length <= 0)
      return; 
    if (digit == this.lastChar && this.lastKeyTime + 1000L > l) {
      deleteLastChar();
      // The index wraps around the key's character count; with three characters it runs 0, 1, 2,
      // 0.
      this.cycleIndex = (this.cycleIndex + 1) % this.keyChars[digit].length;
    } else {
      this.cycleIndex = 0;
    } 
    // Appends straight to text, so text must be non-null here.
    this.text.append(this.keyChars[digit][this.cycleIndex]);
    this.lastKeyTime = l;
  }
  
  public final void deleteLastChar() {
    if (this.text.length() > 0)
      this.text.deleteCharAt(this.text.length() - 1); 
  }
  
  /**
   * writeIndex wraps to 0 at the capacity given to initBuffers.
   */
  private void enqueue(byte mode, char c) {
    this.pendingModes[this.writeIndex] = mode;
    this.pendingChars[this.writeIndex] = c;
    this.writeIndex++;
    if (this.writeIndex == this.pendingChars.length)
      this.writeIndex = 0; 
    this.hasPending = true;
  }
  
  private void advanceRead() {
    this.readIndex++;
    if (this.readIndex == this.pendingChars.length)
      this.readIndex = 0; 
    // The queue counts as empty once the read position has caught up with the write position.
    this.hasPending = (this.readIndex != this.writeIndex);
  }
}
