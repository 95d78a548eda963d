/*
 * Builds resource loaders for MODCA data: one rooted at a directory on disk, an empty group
 * loader, and one fed from in-memory resource groups. The directory loader resolves a null
 * argument to the static default path and falls back from a file to its folder. It also adds a res
 * subfolder in front when one exists.
 */
package com.belsatro.jadice.format.modca.resource;

import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

public class ModcaResourceLoaderFactory extends ResourceLoaderFactory {

	private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ResourceLoaderFactory.class);

	public ModcaResourceLoaderFactory() {
    }

	/**
	 * create the DefaultResourceLoader
	 */
	@Override
	public ResourceLoader getDefaultResourceLoader(String dir) {

    // A null argument takes DefaultResourceLoader's static default path; if that is also unset,
    // the method throws.
    if (null == dir)
      dir = DefaultResourceLoader.getDefaultPath();


		if (dir == null) {
			throw new IllegalArgumentException("Directory/filename == null");
		}


    File directory = new File(dir);

    // A path that does not exist gives null rather than a loader.
    if(!directory.exists()) {
      log.warn(ModcaLogMessages.NO_SUCH_PATH, dir);
      return null;
    }

    // use the parent directory if a file is selected (if we can)
		if (directory.isFile() && directory.getParentFile() != null) {
			directory = directory.getParentFile();
		} else if (directory.isFile()) {
      // With no parent, the relative name is cut off the absolute path, so a.res under /work
      // yields /work/.
      String absDirectory = directory.getAbsolutePath();
      String fileName = directory.getPath();
      try{
        String dirName = absDirectory.substring(0,absDirectory.indexOf(fileName));
        directory = new File(dirName);
      } catch (IndexOutOfBoundsException e){
        log.warn(ModcaLogMessages.PATH_NOT_FOUND, e, absDirectory);
      } catch(NullPointerException e){
        log.warn(ModcaLogMessages.PATH_NOT_FOUND, e, absDirectory);
      }
    }

    DefaultResourceLoader triggerDefaultResourceLoader = new DefaultResourceLoader(directory.getAbsolutePath());
    File resourceDir = new File(directory,"res");

    ResourceMultiLoader ml = triggerDefaultResourceLoader;
    // When dir/res exists, its loader is added before the loader for dir itself inside a new
    // ResourceMultiLoader.
    if(resourceDir.exists()){
      ml = new ResourceMultiLoader();
      ml.addLoader(new DefaultResourceLoader(resourceDir.getAbsolutePath()+File.separator));
      ml.addLoader(triggerDefaultResourceLoader);
    }
    
		return ml;
  }

	/**
	 * @see ResourceLoaderFactory#getResourceLoaderForFormat(String)
	 */
	@Override
	public ResourceLoader getResourceLoaderForFormat(String format) {
		// The format argument is ignored.
		return new ResourceGroupLoader();
	}

	@Override
	public ResourceLoader getResourceGroupLoader(List<byte[]> resourceGroups) {
		// Each byte array becomes its own stream, added in list order.
		ResourceGroupLoader rgl = new ResourceGroupLoader();

		for (int i = 0; i < resourceGroups.size(); i++) {
			byte[] resGroup = resourceGroups.get(i);
			rgl.addStream(new ByteArrayInputStream(resGroup));
		}
		return rgl;
	}

}
