/*
 * Parses a TLE structured field into the names, value and qualifier numbers that the index classes
 * read directly. The constructor rejects any struct whose code is not TLE, and then walks the
 * struct's triplets once.
 */
package com.belsatro.jadice.format.modca.internal.index;

import com.belsatro.jadice.format.modca.internal.TripletUtils;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class TLE_Element {

  /**
   * Package-visible so IndexImpl and the createKey methods read them directly; each stays null if
   * its triplet is absent.
   */
  String  attributeGID;                                             // X'02 0B'
  String  attributeValue;                                            // X'36'
  String  beginPageGroupName;                                        // X'02 0D'
  String  beginPageName;                                             // X'02 87'
  String  processElementName;                                              // X'02 0C'
  Integer attributeQualifierSequenceNumber;                                   // X'80'
  Integer attributeQualifierLevelNumber;                                      // X'80'

  public TLE_Element(ModcaStruct struct) {

    if (struct.getCode() != MODCAConstants.TLE)
      throw new IllegalArgumentException("No TLE struct");

    init(struct);
  }

  private void init(ModcaStruct struct) {

    // A later triplet of the same kind overwrites the value set by an earlier one.
    for (ModcaStruct.Triplet t : struct.getTriplets()) {

      switch (t.bId) {

        case 0x02: // id : X'02 0B' attribute GID
          // The first byte of an 0x02 triplet selects which name field it fills; any other
          // selector is ignored.
          if (t.getInt(0, 1) == 0x0B)
            attributeGID = TripletUtils.parseTriplet0x02String(t);
          else if (t.getInt(0, 1) == 0x0D)
            beginPageGroupName = TripletUtils.parseTriplet0x02String(t);
          else if (t.getInt(0, 1) == 0x87)
            beginPageName = TripletUtils.parseTriplet0x02String(t);
          else if (t.getInt(0, 1) == 0x0C)
            processElementName = TripletUtils.parseTriplet0x02String(t);
          break;

        case 0x36: // id : X'36'
          attributeValue = TripletUtils.parseTriplet0x36(t);
          // A parse result of null becomes "", but the value stays null when no 0x36 triplet
          // exists.
          if (null == attributeValue) {
            attributeValue = "";
          }
          // Turns a multi-line value into a single line, so "A\r\nB" becomes "A  B" with two
          // spaces.
          attributeValue = this.removeNLs(attributeValue);
          break;

        case (byte) 0x80: // id : X'80'
          // The sequence number is read from bytes 0 to 3 and the level number from bytes 4 to 7.
          attributeQualifierSequenceNumber = t.getInt(0, 4);
          attributeQualifierLevelNumber = t.getInt(4, 4);
          break;
        default:
      }
    }
  }

  private String removeNLs(String in) {
    in = in.replace('\n', ' ');
    in = in.replace('\r', ' ');

    return in;
  }
  
  /**
   * Multi-line dump of every field, with null fields shown as 'null'.
   */
  public String toString() {
    
    String s = "-[TLE]-----" + "\n";
    s += "attributeGID = '" + this.attributeGID + "'" + "\n";
    s += "attibuteValue = '" + this.attributeValue + "'" + "\n";
    s += "beginPageGroupName = '" + this.beginPageGroupName + "'" + "\n";
    s += "beginPageName = '" + this.beginPageName + "'" + "\n";
    s += "processElementName = '" + this.processElementName + "'" + "\n";
    s += "attributeQualifierSequenceNumber = '" + this.attributeQualifierSequenceNumber + "'" + "\n";
    s += "attributeQualifierLevelNumber = '" + this.attributeQualifierLevelNumber + "'" + "\n";
    s += "-[TLE end]-----";
  
    return s;
  } 

  public String getAttributeGID() {
    return this.attributeGID;
  }

  public String getAttributeValue() {
    return this.attributeValue;
  }
}
