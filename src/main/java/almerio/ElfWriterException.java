package almerio;

// Exception class for ELF Writer Exceptions
public class ElfWriterException extends Exception {
    /**
     * Thrown when queued parts of the file would overlap while saving.
     */
    public ElfWriterException(String message) {
        super(message);
    }
}
