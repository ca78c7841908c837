/*
 * Checked exception carrying only a message, thrown for ELF layout problems such as those in
 * getLastSection.
 */
package almerio;

public class ElfException extends Exception {
  public ElfException(String message) {
    super(message);
  }
}
