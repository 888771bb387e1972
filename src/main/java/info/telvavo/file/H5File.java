/*
 * Holds only a package-private default file name constant.
 */
package info.telvavo.file;

public class H5File {

    /**
     * H5File Filename
     */
    static final String FILENAME = "H5_CreateFile.h5";

}
