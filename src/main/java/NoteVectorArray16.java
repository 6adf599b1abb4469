/*
 * Holds sixteen separate note lists, created empty with the object and chosen by index 0 to 15.
 * entry returns the live Vector, so callers add and remove notes in place.
 */
import java.util.Vector;

class NoteVectorArray16 {
  Vector<Note> n0 = new Vector<Note>();
  Vector<Note> n1 = new Vector<Note>();
  Vector<Note> n2 = new Vector<Note>();
  Vector<Note> n3 = new Vector<Note>();
  Vector<Note> n4 = new Vector<Note>();
  Vector<Note> n5 = new Vector<Note>();
  Vector<Note> n6 = new Vector<Note>();
  Vector<Note> n7 = new Vector<Note>();
  Vector<Note> n8 = new Vector<Note>();
  Vector<Note> n9 = new Vector<Note>();
  Vector<Note> n10 = new Vector<Note>();
  Vector<Note> n11 = new Vector<Note>();
  Vector<Note> n12 = new Vector<Note>();
  Vector<Note> n13 = new Vector<Note>();
  Vector<Note> n14 = new Vector<Note>();
  Vector<Note> n15 = new Vector<Note>();

  
  /**
   * An index outside 0..15 returns null rather than throwing, so a caller passing a computed index
   * must check the result.
   */
  public Vector<Note> entry(int index) {
	  switch (index) {
	  case 0: return n0;
	  case 1: return n1;
	  case 2: return n2;
	  case 3: return n3;
	  case 4: return n4;
	  case 5: return n5;
	  case 6: return n6;
	  case 7: return n7;
	  case 8: return n8;
	  case 9: return n9;
	  case 10: return n10;
	  case 11: return n11;
	  case 12: return n12;
	  case 13: return n13;
	  case 14: return n14;
	  case 15: return n15;
	  default: return null;
	  }
  }	  
}
