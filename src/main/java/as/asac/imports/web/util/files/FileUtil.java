/*
 * Two file-name helpers for uploads. One unzips an archive to a temporary location and returns the
 * files of a subdirectory inside it. The other checks whether a name ends in a known file
 * extension.
 */
package as.asac.imports.web.util.files;

import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;

public class FileUtil {
    
    public static File[] getFilesFromZip(File uploadFile) {        
        File[] files = new File[]{};
        
        File unzipFile = com.liferay.portal.kernel.util.FileUtil.createTempFile();
        
        com.liferay.portal.kernel.util.FileUtil.unzip(uploadFile, unzipFile);
        
        if (Validator.isNotNull(unzipFile) && unzipFile.isDirectory()) {
            File[] dirs = unzipFile.listFiles();
            
            if (dirs != null && dirs.length > 0) {
                // Each subdirectory overwrites the result, so the files of the last one listed are
                // returned. With no subdirectory, the array stays empty.
                for (File dir : dirs) {
                    if (dir.isDirectory()) {
                        files = dir.listFiles();
                    }
                }
            }
        } 
        
        return files;
    }
    
    public static boolean isFileName(String name) {
        boolean isFileName = false;
        
        if (Validator.isNotNull(isFileName)) {
            if (name.contains(".") && Validator.isFileExtension(StringUtil.extractLast(name, "."))) {
                return true;
            }
        }
        
        return isFileName;
    }
}
