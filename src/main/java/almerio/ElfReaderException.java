package almerio;

/*
Class for ELF Reader Exceptions.
 */
public class ElfReaderException extends Exception {
    /**
     * Thrown when the input is not a readable ELF, such as a bad magic number or an invalid count.
     */
    public ElfReaderException(String message) {
        super(message);
    }
}
