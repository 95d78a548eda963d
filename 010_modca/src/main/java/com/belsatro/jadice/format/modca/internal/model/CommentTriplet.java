/*
 * Holds one comment string taken from a triplet. loadValues fills it through the owning struct,
 * and the getter and setter read and write the field directly, with no load or modified-flag
 * calls.
 */
package com.belsatro.jadice.format.modca.internal.model;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.modca.internal.codec.modca.BaseTriplet;
import com.belsatro.jadice.format.modca.internal.codec.modca.Element;
import com.belsatro.jadice.format.modca.internal.codec.modca.FormatDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;
import com.belsatro.jadice.format.modca.internal.codec.modca.TripletType;
import com.belsatro.jadice.format.modca.internal.codec.modca.ValidationListener;

import java.io.IOException;

@FormatDescriptor({@Element(type = "CHAR", name = "comment", length = -1)})
public class CommentTriplet extends BaseTriplet {
  
  // Null until loadValues runs or the setter is called; toString prints it unquoted as null in
  // that case.
  private String comment;
  
  public String getComment() {
    return this.comment;
  }
  
  public void setComment(String comment) {
    this.comment = comment;
  }
  
  @Override
  public TripletType getType() {
    return ModcaTripletType.Comment;
  }
  
  @Override
  protected void loadValues(ModcaStruct src, SeekableInputStream stream, int triplLength, ValidationListener report) throws IOException {
    final int remaining;
    
    remaining = triplLength;
    
    // The whole triplLength goes to a single readString call on the owning struct src; no other
    // value is parsed from the triplet.
    comment = src.readString(stream, remaining);
    
    // Runs only after comment is assigned, so the modified state reflects the decoded value rather
    // than an edit.
    resetValueModified();
  }
  
  @Override
  public String toString() {
    return "CommentTriplet [comment="
           + (this.comment != null ? "\"" + this.comment + "\"" : "null")
           + "]";
  }
}
