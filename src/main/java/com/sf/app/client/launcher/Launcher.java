/*
 * Updates a client installation from a remote server and then runs its start script. main checks
 * the arguments and builds a Launcher. The constructor normalizes the remote URL and the local
 * paths. A lock file next to the local directory stops a second instance from updating at the same
 * time. startOnZip, the path main takes, downloads one archive, unpacks it into a temp folder,
 * moves the plugins folder aside and copies the unpacked tree over the install folder. start is a
 * per-file path: it compares a remote manifest with local files, builds a new tree in a temp
 * directory and swaps it in. Progress and every retry, ignore or failure dialog go through the
 * shared LauncherUI singleton.
 */
package com.sf.app.client.launcher;

import com.sf.app.client.launcher.util.FileUtil;
import com.sf.app.client.launcher.util.LogUtil;
import com.sf.app.client.launcher.util.ZipUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * 更新和启动工具，用于更新指定目录的文件和执行启动文件。
 *
 */
public class Launcher {
	private static final String DEFAULT_REMOTE_HOME_URL = "http://update-server.example:8080/deploy/";
	private static final String DEFAULT_MODULE_NAME = "UpgradeApplication/sfclient";
	private static final String DEFAULT_REMOTE_METADATA = "sfclient.dat";
	private static final String DEFAULT_LOCAL_DIRECTORY = "C:/Progra~1/css-client/sfclient/";
	private static final String LOCAL_TMP_DIRECTORY = "sfclienttmp";
	/**
	 * Manifest entries whose path begins with this marker are skipped by compareDifferentMetadata
	 * and by reloadLocalMetadata, so they are never downloaded or carried over.
	 */
	private static final String PREFIX_IDENTIFY = "#@#";    //不需要更新的资源的标识
	private static final String CONFIG_FILE = "update.ini";
	private static final String LAUNCHER_FILE = "sfclient.bat";
	private static final String FS = File.separator;
	private int sysType = 0;
	
	private final String remoteHomeDirectory;
	private final String remoteModuleDirectory;
	private final String remoteMetaFile;
	private final String localDirectory;
	private final String appHomeDir;
	private final String appWebroot;
	
	/**
	 * Static so that main can show warnings before any Launcher instance exists.
	 */
	private static final LauncherUI ui = LauncherUI.getInstance();
	/**
	 * Filled by compareDifferentMetadata with files that already exist locally, keyed by the local
	 * name with any ".gz" suffix removed. reloadLocalMetadata later copies these into the temp
	 * tree.
	 */
	private Hashtable<String, Long> reservedFilesMap = new Hashtable<String, Long>();
	private LauncherUtil util = new LauncherUtil();

	//安装包地址
	private static final String INSTALL_PACKAGE_URL = "http://portal.example/cn/sc/deliver/deliver_tool/Vip_Rule/";
	/**
	 * Upper bound for downloadUpdateFile. The counter starts at 1 and is checked after it is
	 * incremented, so at most three attempts are made.
	 */
	private static final int MAX_TRY_SIZE = 3;

	public static void main(String[] args) {

		Launcher launcher = null;
		try {

			// Accepts one or two arguments: the remote home URL and an optional numeric system
			// type.
			if (null == args || args.length <= 0 || args.length > 2) {
				ui.showWarn("WARNING", Messages.getString("guide.launch.application.failed"));
				return;
			}

			// 读取远程信息
			String remoteHomeUrl = args[0];
			// The local client directory is a sibling "sfclient" folder reached through "..". For
			// example, a working dir of D:\app\bin gives D:\app\bin\..\sfclient.
			final String sysType =  args.length > 1 ? args[1] : "0";
			final String localDirectory = System.getProperty("user.dir")
					+ FS + ".." + FS + "sfclient";

			// A non-numeric second argument makes parseInt throw here, before launcher is
			// assigned. The catch below then only logs, and no installer dialog is shown.
			launcher = new Launcher(Integer.parseInt(sysType), remoteHomeUrl, DEFAULT_MODULE_NAME, DEFAULT_REMOTE_METADATA, localDirectory);
			// If a lock is held, only a warning is shown and no update or launch happens.
			if (launcher.isAppRunning(launcher.localDirectory, launcher.remoteModuleDirectory)) {
				ui.showWarn("WARNING", Messages.getString("err.application.isRuning"));
			} else {
				launcher.startOnZip();
			}
		} catch (Exception e) {
			LogUtil.error("升级失败：" + e);
			// 提示手动下载安装包升级
			if (null != launcher) {
				launcher.showUpdateErrorDialog(Messages.getString("update.fail.dialog.title"),
						Messages.getString("err.update.download.install.package"));
			}
		} finally {
			// Runs on every path, including after the error dialog closes. It ends the JVM with
			// status 0 even on failure, and it also stops the Swing threads that would otherwise
			// keep the process alive.
			System.exit(0);
		}
	}

	// 提示手动下载安装包升级
	public void showUpdateErrorDialog(String title, String msg) {
		// The dialog has a single button, so a response of 0 means that button was pressed.
		// Closing the dialog yields -1 and opens nothing.
		Object[] options = { Messages.getString("info.button.download.install.package") };
		int response = JOptionPane.showOptionDialog(null,
				msg,
				title,
				JOptionPane.OK_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]);
		if (response == 0) {
			openUrlByBrowse(INSTALL_PACKAGE_URL);
		}
	}

	/**
	 * Every null argument falls back to its default. The remote URL and local directory must not
	 * be empty, because their last character is read.
	 */
	public Launcher(int sysType, String remoteHomeUrl, String moduleName, String metaFile, String localDirectory) {
		this.sysType = sysType;
		if (null == remoteHomeUrl) {
			remoteHomeUrl = DEFAULT_REMOTE_HOME_URL;
		}
		// A trailing "/" is needed so that the metadata and module names can be appended directly.
		// For example, a URL ending "deploy" becomes one ending "deploy/".
		if ('/' != remoteHomeUrl.charAt(remoteHomeUrl.length() - 1)) {
			remoteHomeUrl = remoteHomeUrl.concat("/");
		}
		this.remoteHomeDirectory = remoteHomeUrl;

		if (null == moduleName) {
			moduleName = DEFAULT_MODULE_NAME;
		}
		this.remoteModuleDirectory = moduleName;

		if (null == metaFile) {
			metaFile = DEFAULT_REMOTE_METADATA;
		}
		this.remoteMetaFile = metaFile;

		// 检查本地目录
		if (null == localDirectory) {
			localDirectory = DEFAULT_LOCAL_DIRECTORY;
		}

		// A trailing separator lets later code build file paths by plain concatenation, such as
		// localDirectory + LAUNCHER_FILE.
		if (!FS.equals(localDirectory.trim().substring(localDirectory.length() - 1))) {
			localDirectory = localDirectory.concat(FS);
		}
		this.localDirectory = localDirectory;
		

		File f = new File(localDirectory);

		// File.getParent ignores the trailing separator, so "…\bin\..\sfclient\" yields
		// "…\bin\..". A separator is then appended to make appHomeDir.
		String appHomeDirPath = f.getParent();
		if (!FS.equals(appHomeDirPath.trim().substring(appHomeDirPath.length() - 1))) {
			appHomeDirPath = appHomeDirPath.trim().concat(FS);
		}
		this.appHomeDir = appHomeDirPath;
		// Per-file downloads and update.ini come from this module URL, for example
		// "…/deploy/UpgradeApplication/sfclient/". The manifest is read from the home URL itself.
		this.appWebroot = remoteHomeDirectory.concat(remoteModuleDirectory).concat("/");
	}

	/**
	 * Per-file update with fixed progress milestones from 5 to 100. Every exception is caught and
	 * reported, so the start script is always run and the UI closed at the end.
	 */
	public void start() {

		try {

			// 获取同步文件清单
			ui.setGuideMessage(Messages.getString("guide.preparing"));

			// The manifest is fetched from remoteHomeDirectory + remoteMetaFile, not from under
			// the module directory.
			List<String> remoteMetadataList = readRemoteMetadata(remoteHomeDirectory.concat(remoteMetaFile));
			Hashtable<String, Long> remoteFileMap = parseMetaData(remoteMetadataList);
			ui.setProgressPercent(5);
			// Only remote entries with no local file end up here. Files that already exist are not
			// compared by timestamp.
			Hashtable<String, Long> differentMetadataMap = compareDifferentMetadata(remoteFileMap);

			ui.setProgressPercent(10);

			boolean isCancelUpdate = false;
			if (differentMetadataMap.size() > 0) {
				// 拷贝已经存在的文件
				ui.setGuideMessage(Messages.getString("guide.sync.application"));

				String tmpDirPath = appHomeDir.concat(LOCAL_TMP_DIRECTORY);
				// deleteDirectory returns true only when the user confirms cancelling, so true
				// here skips the whole swap.
				isCancelUpdate = deleteDirectory(tmpDirPath, true);
				ui.setProgressPercent(15);
				if (!isCancelUpdate) {
					// The missing files are downloaded into the temp dir first. Then the kept
					// local files, data, logs and sysconfig are copied in, so the temp dir holds a
					// complete new tree.
					downloadFiles(differentMetadataMap, appWebroot, tmpDirPath);
					reloadLocalMetadata(reservedFilesMap, differentMetadataMap, localDirectory, tmpDirPath);

					ui.setProgressPercent(55);

					// No backup is requested, because the target is the freshly built temp tree.
					downloadConfigFile(differentMetadataMap, appWebroot, tmpDirPath, false);
					ui.setProgressPercent(60);

					File tmp = new File(tmpDirPath);
					if (tmp.exists()) {
						ui.setProgressPercent(80);
						try {

							// The local directory is emptied but kept (deleteSelf false), then
							// refilled from the temp tree.
							isCancelUpdate = deleteDirectory(localDirectory, false);
							if (!isCancelUpdate) {

								ui.setGuideMessage(Messages.getString("guide.remove.cache.file"));

								copyDirectory(tmpDirPath, localDirectory);
								deleteDirectory(tmpDirPath, true);
							}
							ui.setProgressPercent(85);
						} catch (Exception e) {
							ui.showError("ERROR", Messages.getString("guide.launch.application.failed"));
							// If the swap throws, the temp tree is still copied over, so the local
							// directory does not stay half emptied.
							copyDirectory(tmpDirPath, localDirectory);
							deleteDirectory(tmpDirPath, true);
						}
					}

				}

			} else {
				// When no files are missing, only entries whose versions differ in update.ini are
				// refreshed, directly in the local dir and with backups.
				downloadConfigFile(differentMetadataMap, appWebroot, localDirectory, true);
				ui.setProgressPercent(90);
			}

			// launch the application
			ui.setGuideMessage(Messages.getString("guide.launch.application.success"));
			ui.setProgressPercent(100);

			reservedFilesMap = null;
			remoteFileMap = null;
			differentMetadataMap = null;

		} catch (FileNotFoundException e) {
			ui.showWarn("WARNNING", Messages.getString("guide.err.file.miss") + e.getMessage());

		} catch (IOException e) {

			// An IOException whose message starts with "can not found" first gets the file-missing
			// warning. The generic failure warning is shown in every case.
			if (e.getMessage() != null && e.getMessage().startsWith("can not found")) {
				ui.showWarn("WARNNING", Messages.getString("guide.err.file.miss") + e.getMessage());
			}
			ui.showWarn("WARNNING", Messages.getString("err.update.failed"));
		} catch (Exception e) {
			ui.setGuideMessage(Messages.getString("guide.launch.application.failed") + e.toString());
		}
		// Reached after success and after any caught exception alike.
		launchApplication();
		ui.close();
	}

	/**
	 * 基于Zip包进行版本升级。<br>
	 * 启动升级线程。
	 */
	private void startOnZip() {

		// Archive-based update. A RuntimeException from creating the temp folder propagates to
		// main, which logs it and offers the installer download.
		showGuideMsgAndRecordLog(Messages.getString("guide.preparing"), 5);

		// 1. 获取安装目录
		String installFolder = System.getProperty("user.dir");
		LogUtil.info("应用程序安装目录为：" + installFolder);

		// 2. 创建升级的临时文件夹
		/** 2.1 临时文件夹路径 = 安装目录/updateTemp */
		LogUtil.info("创建临时目录……");
		String tempFolderPath = installFolder.concat(File.separator).concat("updateTemp");

		//首先要把原有的临时目录删除掉，防止异常退出当前程序时，导致下次升级时出现的问题
		File tempFolder = new File(tempFolderPath);
		 // A temp folder left by an aborted run is removed first, so stale files cannot mix into
		 // this update. mkdirs returns false if the folder still exists or cannot be created.
		 FileUtil.deleteFile(tempFolderPath);
		 boolean ok = tempFolder.mkdirs();
		/** 2.2 判断是否创建成功 */
		if (!ok) {
			String msg = String.format("无法创建升级临时目录：%s", tempFolderPath);
			LogUtil.error(msg);
			throw new RuntimeException(msg);
		}
		LogUtil.info(String.format("创建升级临时目录：%s", tempFolder.getAbsolutePath()));
		LogUtil.info("创建临时目录结束。");

		// 3. 下载压缩的升级包到升级临时目录下
		/** 3.1 获得服务器上的存放路径 */
		showGuideMsgAndRecordLog(Messages.getString("guide.downloading.update.file"), 10);
		// The archive location is fixed relative to the remote home, not the module directory.
		String updateFileServerPath = remoteHomeDirectory.concat("/IncrementalUpdate/AppUpdate.zip");
		LogUtil.info("升级文件的服务器路径：" + updateFileServerPath);
		/** 3.2 本地的存放路径 */
		String updateFileLocalPath = tempFolderPath.concat(File.separator).concat("AppUpdate.zip");
		LogUtil.info("升级文件的本地路径：" + updateFileLocalPath);
		/** 3.3 下载更新文件 */
		boolean downloadSuccess = downloadUpdateFile(updateFileServerPath, updateFileLocalPath);

		// 4. 解压下载的升级包
		if (downloadSuccess) {
			LogUtil.info("下载升级文件成功。");
			showGuideMsgAndRecordLog(Messages.getString("guide.decompressing.update.file"), 30);
			/** 4.1 解压的目录为：升级临时目录 */
			LogUtil.info("解压的目录为：" + tempFolderPath);
			/** 4.2 解压 */
			ZipUtil.decompress(updateFileLocalPath, tempFolderPath);
			LogUtil.debug("解压升级文件完成。");

			// 5. 把安装目录下的plugins目录移到升级临时目录下，随临时目录删除；覆盖失败时移回
			String pluginsFilePath = installFolder.concat(File.separator).concat("plugins");
			File pluginsBackup = new File(tempFolderPath, "pluginsBak");
			// The rename result is not checked. Once moved into temp, the old plugins folder is
			// deleted together with temp on success, so afterwards the install holds only the
			// plugins the archive supplied.
			new File(pluginsFilePath).renameTo(pluginsBackup);
			LogUtil.info("移走plugins目录下的文件。" + pluginsFilePath);

			// 6. 把升级临时目录下的所有文件覆盖安装目录（包括子目录和子文件全部覆盖）
			showGuideMsgAndRecordLog(Messages.getString("guide.cover.install.path"), 60);
			/** 6.1 源目录为 升级临时目录下的AppUpdate目录 */
			String updateFilePath = tempFolderPath.concat(File.separator).concat("AppUpdate");
			// The copy source is the AppUpdate folder inside temp, so only the archive content
			// found under that name is applied.
			LogUtil.debug("覆盖的源目录为：" + updateFilePath);
			LogUtil.debug("覆盖的目标目录为：" + installFolder);
			/** 6.2 覆盖 */
			boolean cover = coverInstallPath(installFolder, updateFilePath);

			if (cover) {
				LogUtil.debug("覆盖安装目录成功。");
				showGuideMsgAndRecordLog(Messages.getString("guide.remove.cache.file"), 80);

				// 7. 删除临时目录
				try {
					// A failure to remove temp is only logged, and the launch still proceeds.
					FileUtil.deleteFile(tempFolderPath);
				} catch (Exception e) {
					LogUtil.debug(String.format("删除升级临时目录出现错误，%s", e));
				}
				LogUtil.debug("清理临时文件结束。");


				// 8、启动程序
				showGuideMsgAndRecordLog(Messages.getString("guide.launch.application.success"), 95);
				showGuideMsgAndRecordLog(Messages.getString("guide.to.restart.app"), 100);


				launchApplication();
				ui.close();

			} else {
				// Rollback: whatever partial plugins folder the copy left is removed, then the
				// backup is renamed back into place.
				FileUtil.deleteFile(pluginsFilePath);
				pluginsBackup.renameTo(new File(pluginsFilePath));
				LogUtil.error("覆盖安装目录失败。");

				// 9. 更新失败，提示手动下载安装包安装
				showUpdateErrorDialog(Messages.getString("update.fail.dialog.title"),
							Messages.getString("err.update.cover.file.fail"));

			}
		} else {
			LogUtil.error("下载升级文件失败。");

			// 9. 更新失败，提示手动下载安装包安装
			showUpdateErrorDialog(Messages.getString("update.fail.dialog.title"),
						Messages.getString("err.update.download.file.fail"));
		}
	}

	private void showGuideMsgAndRecordLog(String msg, int progressPercent) {
		LogUtil.info(msg);
		ui.setGuideMessage(msg);
		ui.setProgressPercent(progressPercent);
	}

	//覆盖的升级方式
	private boolean coverInstallPath(String installFolder, String updateFilePath) {
		boolean success = false;
		try {
			// Any exception becomes false, which sends startOnZip into its rollback branch.
			success = FileUtil.copyDirectory(updateFilePath, installFolder, true);
		} catch (Exception e) {
			success = false;
			LogUtil.error("覆盖安装目录出现错误。", e);
		}
		return success;
	}

	// 下载重试计数
	private int trySize = 1;
	//下载升级文件
	private boolean downloadUpdateFile(String serverPath, String localPath) {
		boolean success = false;
		File localFile = new File(localPath);
		// trySize is an instance field and is never reset, so attempts are counted across calls.
		// Trace: attempt 1 fails → 2, attempt 2 fails → 3, attempt 3 fails → 4, the loop stops and
		// false is returned.
		do {
			if (trySize > 1) {
				LogUtil.debug("进行第[" + trySize + "]下载重试。");
			}
			try {
				// A download that throws nothing but leaves no file is also a failure and is
				// retried.
				this.util.downloadFile(serverPath, localPath, System.currentTimeMillis());
				if (localFile.exists()) {
					success = true;
				}
			} catch (Exception e) {
				success = false;
				LogUtil.error(String.format("第[%s]次下载升级文件出现错误。", trySize), e);
			}
			trySize++;
		} while ((!success) && (trySize <= MAX_TRY_SIZE));
		return success;
	}

	/**
	 * Downloads each missing file from remoteDir into localDir, where any failure goes through
	 * downloadFile's retry/ignore dialog.
	 */
	private void downloadFiles(
			Hashtable<String, Long> differentMetadataMap, 
			String remoteDir, String localDir)
			throws Exception {
		// Progress runs from 16 up to 35 and then stays at 35, so after about twenty files it no
		// longer moves.
		int i = 15;
		Enumeration<String> iterator = differentMetadataMap.keys();
		while (iterator.hasMoreElements()) {
			String fileName = iterator.nextElement();
			String localFilename = fileName;
			// Entries ending in ".gz" are stored locally under the name without that suffix.
			if(fileName.endsWith(".gz")) {
				localFilename = localFilename.substring(0, fileName.indexOf(".gz"));
			}
			Long lastModified = differentMetadataMap.get(fileName);
			// Manifest keys use the platform separator, set by parseMetaData, and are turned back
			// into "/" for the URL.
			String remotePath = remoteDir + fileName.replace(FS, "/");
			String localPath = localDir + FS + localFilename;
			
			/*修改提示信息显示*/
			String showmsg = remotePath;
			// Shortens the text for display. A 60-char path becomes the first 15 chars + "......"
			// + the last 25 + "...", 49 chars in all. Paths of 50 chars or fewer just lose their
			// last 5 chars.
			if(showmsg.length()>50){
				showmsg = showmsg.substring(0, 15)+"......"
						+showmsg.substring(
								showmsg.length()-25)+"...";
			}else{
				showmsg = showmsg.substring(0,
						showmsg.length()-5)+"...";
			}
			ui.setProgressMessage(Messages.getString("progress.download.file")+showmsg);
			if(i<35){
				ui.setProgressPercent(i+1);
			}
			i++;
			
			this.downloadFile(remotePath, localPath, lastModified);
		}
	}

	/**
	 * Retries by recursion, adding one level per retry. Dialog result 1 (ignore) asks for
	 * confirmation. A confirming 0 rethrows and aborts the update, and any other answer downloads
	 * again.
	 */
	private void downloadFile(String remotePath, String localPath, Long lastModified) throws Exception {

		try {
			this.util.downloadFile(remotePath, localPath, lastModified.longValue());
		} catch (Exception e) {
			// Any result other than 1, including a closed dialog, leads to another attempt.
			int retInt = ui.showWarn("WARNING", Messages.getString("err.download.faild") + remotePath, ui.getRetryIgnoreButtons());
			if (retInt == 1) {
				retInt = ui.showWarn("WARNING", Messages.getString("guide.err.update.ignore"), ui.getYesNoButtons());
				if (retInt == 0) {
					throw e;
				} else {
					this.downloadFile(remotePath, localPath, lastModified);
				}
			} else {
				this.downloadFile(remotePath, localPath, lastModified);
			}
		}
	}

	/**
	 * 下载远程mta数据文件
	 * 
	 * @throws Exception
	 */
	private List<String> readRemoteMetadata(String httpUrl) throws Exception {
		ui.setProgressMessage(Messages.getString("progress.download.remote.metadata"));

		List<String> list = null;

		try {
			list = this.util.readRemoteMetadata(httpUrl);
		} catch (Exception e) {
			int retInt = ui.showWarn("WARNING", Messages.getString("err.download.meta"), ui.getRetryIgnoreButtons());
			// Unlike downloadFile, closing this dialog (-1) rethrows at once instead of retrying.
			if (retInt == -1) {
				throw e;
			}
			if (retInt == 1) {
				retInt = ui.showWarn("WARNING", Messages.getString("guide.err.update.ignore"), ui.getYesNoButtons());
				if (retInt == 0) {
					throw e;
				} else {
					list = this.readRemoteMetadata(httpUrl);
				}
			} else {
				list = this.readRemoteMetadata(httpUrl);
			}
		}

		return list;
	}

	/**
	 * 加载本地保留数据文件
	 * 
	 * @throws Exception
	 */
	private void reloadLocalMetadata(
			Hashtable<String, Long> reservedMetadataMap, 
			Hashtable<String, Long> differentMetadataMap,
			String frmDir, String toDir) throws Exception {
		
		// Both paths must end with a separator, because file names are appended by plain concat.
		if (!FS.equals(toDir.substring(toDir.length() - 1))) {
			toDir = toDir.concat(FS);
		}
		if (!FS.equals(frmDir.substring(frmDir.length() - 1))) {
			frmDir = frmDir.concat(FS);
		}
		int i = 35;
		Enumeration<String> iterator = reservedMetadataMap.keys();
		while (iterator.hasMoreElements()) {
			String fileName = iterator.nextElement();
			if(fileName.startsWith(PREFIX_IDENTIFY)){
				continue;
			}
			String des = toDir.concat(fileName);
			String frm = frmDir.concat(fileName);
			File desFile = new File(des);
			// Only files the temp tree lacks are copied, so freshly downloaded versions are not
			// overwritten.
			if(!desFile.exists())
			{
				/*修改提示信息显示*/
				String showmsg = frmDir;
				if(showmsg.length()>50){
					showmsg = frm.substring(0, 15)+"......"
							+frm.substring(
									frm.length()-35);
				}
				ui.setProgressMessage(Messages.getString("progress.copy.file")+frm);
				// Progress runs from 35 to 54 and then stops moving.
				if(i<55){
					ui.setProgressPercent(i);
				}
				i++;
				this.util.copyFile(frm, des);
			}
		}
		
		// copy data folder
		String key = "data";
		String dataFilePath = frmDir.concat(key);
		File datafile = new File(dataFilePath);
		if(datafile.exists()) {
			this.copyDirectory(dataFilePath, toDir.concat(key));
		}
		//copy sysconfig.properties
		String config = "config/sysconfig.properties";
		String configFilePath = frmDir.concat(config);
		File configfile = new File(configFilePath);
		if(configfile.exists()) {
			this.util.copyFile(configFilePath, toDir.concat(config));
		}
		//copy logs
		String logs = "logs";
		String logsDir = frmDir.concat(logs);
		File logFiles = new File(logsDir);
		if(logFiles.exists()) {
			this.copyDirectory(logsDir, toDir.concat(logs));
		}
	}

	/**
	 * 比较远程和本地的文件，返回本地不存在的文件；本地已存在的文件记入保留文件集合
	 * 
	 * @throws Exception
	 */
	private Hashtable<String, Long> compareDifferentMetadata(Hashtable<String, Long> remoteMetadataMap) throws Exception {
		ui.setProgressMessage(Messages.getString("progress.compare.different.metadata"));
		Hashtable<String, Long> diff = new Hashtable<String, Long>();
		Enumeration<String> iterator = remoteMetadataMap.keys();
		while (iterator.hasMoreElements()) {
			String fileName = iterator.nextElement();
			Long lastModified = remoteMetadataMap.get(fileName);
			// update.ini is excluded here, because downloadConfigFile handles it through its own
			// version list.
			if(fileName.startsWith(PREFIX_IDENTIFY)||CONFIG_FILE.equals(fileName))
			{
				continue;// 不同步的文件，跳过
			}
			
			String localFilename = fileName;// 去掉.gz后缀的本地文件名
			if(fileName.endsWith(".gz")) {
				localFilename = localFilename.substring(0, fileName.indexOf(".gz"));
			}
			String localFilePath = localDirectory + localFilename;
			
			File localFile = new File(localFilePath);
			// Existence is the only test, and the remote timestamp is just carried along.
			if (!localFile.exists()) {
				diff.put(fileName, lastModified);
			} else {
				reservedFilesMap.put(localFilename, lastModified);
			}
		}

		return diff;
	}

	/**
	 * 启动程序
	 */
	private void launchApplication() {

		try {
			// localDirectory ends with a separator, so this is the script file inside it.
			String launchPath = this.localDirectory + LAUNCHER_FILE;
			File f = new File(launchPath);
			if (f.exists()) {
				// Each space is replaced by a quoted space so that cmd keeps the path as one
				// token. For example, C:\Program Files\x.bat becomes C:\Program" "Files\x.bat. The
				// word "false" is passed as the script's argument.
				String command = "cmd.exe /c " + launchPath.replaceAll(" ", "\" \"") + " false";
				LogUtil.info(command);
				Process process = Runtime.getRuntime().exec(command);
				// Blocks until the script finishes, so closing the UI and the exit in main wait
				// for it.
				process.waitFor();
			} else {
				LogUtil.error("无法找到启动客户端的脚本文件：" + launchPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.error("使用脚本启动客户端程序出现错误。" + e);
		}
	}

	/**
	 * Fetches the remote update.ini, a file-to-version list, into a timestamp-named file in
	 * copyToDir. If no file results, nothing changes. Otherwise it re-downloads entries whose
	 * versions differ from the local update.ini, or every entry when there is none, then replaces
	 * the update.ini in copyToDir. A FileNotFoundException ends the work silently.
	 */
	public void downloadConfigFile(Hashtable<String, Long> differentMetadataMap, String remoteUrl,
								   String copyToDir, boolean needBackup) throws Exception {
		Hashtable<String, Long> changedFiles = new Hashtable<String, Long>();

		boolean hasUpdated = false;
		if (!FS.equals(copyToDir.substring(copyToDir.length() - 1))) {
			copyToDir = copyToDir.concat(FS);
		}
		try {
			// The config URL always comes from appWebroot, while the listed files come from
			// remoteUrl.
			String configFileUrl = appWebroot.concat(CONFIG_FILE);
			String tmp = copyToDir.concat("" + System.currentTimeMillis());
			deleteFile(new File(tmp));

			this.util.downloadFile(configFileUrl, tmp, System.currentTimeMillis());
			File tmpconfig = new File(tmp);
			if (!tmpconfig.exists()) {
				return;
			}

			ConfigurationReader remoteConfig = new ConfigurationReader(tmp);
			String localConfigPath = localDirectory.concat(CONFIG_FILE);
			ConfigurationReader localConfig = null;
			boolean existsLocalConfigFile = false;
			File local = new File(localConfigPath);
			if(local.exists()) {
				localConfig = new ConfigurationReader(localConfigPath);
				existsLocalConfigFile  = true;
			}
			Hashtable<String, String> remoteConfiguration = remoteConfig.getConfiguration();

			Enumeration<String> iterator = remoteConfiguration.keys();
			while (iterator.hasMoreElements()) {
				String fileName = iterator.nextElement();
				String version = remoteConfiguration.get(fileName);
				// Keys starting with "#" are skipped.
				if(fileName.startsWith("#")) {
					continue;
				}
				//当本地配置文件存在时进行比较
				if(existsLocalConfigFile) {
					String localVersion = localConfig.getValue(fileName);
					// An entry missing from the local config gives a null localVersion, which
					// counts as changed.
					if (!version.equals(localVersion)) {

						// Files already queued by the manifest diff are left to downloadFiles, but
						// hasUpdated is still set.
						if (differentMetadataMap == null || !differentMetadataMap.containsKey(fileName)) {
							changedFiles.put(fileName, new Long(-1));
						}

						hasUpdated = true;
					}
				//本地不存在配置文件时下载远端配置文件覆盖本地配置文件
				} else {
					changedFiles.put(fileName, new Long(-1));
				}
			}

			String timestamp = System.currentTimeMillis() + "";// 添加时间戳
			// The timestamp gives each run its own backup folder under config.
			String configBakDir = copyToDir + "config" + FS + "bak" + timestamp;


			Enumeration<String> changedFileIterator = changedFiles.keys();
			while (changedFileIterator.hasMoreElements()) {
				String fileName = changedFileIterator.nextElement();
				String remotePath = remoteUrl + fileName;
				String localPath = copyToDir + fileName;

				File currentFile = new File(localPath);
				if (currentFile.exists()) {

					// When requested, a file is backed up before it is deleted. If the user
					// cancels the deletion, the download then writes over the existing path.
					if (needBackup) {
						File configbak = new File(configBakDir);
						if (!configbak.exists()) {
							configbak.mkdirs();
						}
						this.util.copyFile(localPath, configBakDir.concat(FS).concat(fileName));
					}
					deleteFile(currentFile);
				}
				ui.setProgressMessage(Messages.getString("progress.download.file") + remotePath);
				this.util.downloadFile(remotePath, localPath, -1);
			}

			String localFile = copyToDir.concat(CONFIG_FILE);
			// The old local update.ini is backed up only if some version differed. It is always
			// read from localDirectory, even when copyToDir is the temp tree.
			if (hasUpdated && needBackup) {
				this.util.copyFile(localConfigPath, configBakDir.concat(FS).concat(CONFIG_FILE));
			}
			// The update.ini is replaced by the downloaded copy, and the timestamp-named temp file
			// is then removed.
			deleteFile(new File(localFile));
			this.util.copyFile(tmp, localFile);
			deleteFile(tmpconfig);

		} catch (FileNotFoundException e) {
			// 远程配置文件不存在时忽略
		}
	}

	/**
	 * Copies recursively. A missing source, or one that cannot be listed, returns quietly without
	 * copying. Each subfolder is created with a single-level mkdir, which works because the
	 * recursion creates parents first.
	 */
	public void copyDirectory(String resDir, String destDir) throws Exception {

		File res = new File(resDir);
		if(!res.exists()) {
			return;
		}
		File[] file = res.listFiles();
		if (file == null) {
			return;
		}
		for (int i = 0; i < file.length; i++) {
			String tmpRes = resDir + FS + file[i].getName();
			String tmpDes = destDir + FS + file[i].getName();

			if (file[i].isFile()) {
				/*修改提示信息显示*/
				String showmsg = tmpRes;
				if(showmsg.length()>50){
					showmsg = tmpRes.substring(0, 15)+"......"
							+tmpRes.substring(
									tmpRes.length()-35);
				}
				ui.setProgressMessage(Messages.getString("progress.copy.file")+showmsg);

				this.util.copyFile(tmpRes, tmpDes);
			}

			if (file[i].isDirectory()) {
				File dest = new File(tmpDes);
				dest.mkdir();
				this.copyDirectory(tmpRes, tmpDes);
			}

		}

	}

	// 删除目录
	private boolean deleteDirectory(String dir, boolean deleteSelf) {

		ui.setProgressMessage(Messages.getString("progress.delete.file") + dir);

		int result = 0;
		boolean isCancelUpdate = false;
		// Loops until util reports success. Result 1 (ignore) followed by 0 (yes) cancels and
		// returns true. Any other answer tries again, so this returns false only after a
		// successful delete.
		while (true) {
			boolean isDeleted = this.util.deleteDirectory(dir, deleteSelf);
			if (isDeleted) {
				break;
			} else {
				result = ui.showWarn("WARNING", dir + Messages.getString("guide.err.file.inuse"), ui.getRetryIgnoreButtons());
				if (result == 1) {
					result = ui.showWarn("WARNING", Messages.getString("guide.err.update.ignore"), ui.getYesNoButtons());
					if (result == 0) {
						isCancelUpdate = true;
						break;
					}
				} else {
					continue;
				}
			}
		}

		return isCancelUpdate;

	}

	// 删除文件
	private boolean deleteFile(File delFile) {

		// Returns true when the file is absent or was deleted, and false only when the user
		// confirms cancelling. Every other answer retries the delete.
		if (delFile.exists()) {

			while (true) {
				if (delFile.delete()) {
					break;
				} else {
					int result = ui.showWarn("WARNING", delFile.getAbsolutePath()
							+ Messages.getString("guide.err.file.inuse"), ui.getRetryIgnoreButtons());
					if (result == 1) {
						result = ui.showWarn("WARNING", Messages.getString("guide.err.update.ignore"),
								ui.getYesNoButtons());
						if (result == 0) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * The lock file is parent + separator + module + ".lock". Any exception, such as its folder
	 * not existing, is treated as not running.
	 */
	private boolean isAppRunning(String dir , String module) {

		try {
			File appDir = new File(dir);
			String parent = appDir.getParent();
			File home = new File(parent);
			if(!home.exists()) {
				return false;
			}
			File lock = new File(parent + FS + module + ".lock");
			if (lock.exists()) {
				// An existing lock that can be deleted counts as stale and returns false. If the
				// delete fails, for example because another instance holds the file open, the app
				// counts as running.
				return !lock.delete();
			}
			lock.createNewFile();
			// The handle is kept open and not closed, so for this process's lifetime another
			// instance's delete of the lock can fail.
			new RandomAccessFile(lock, "rw");

		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	//解析记录中文件列表
	/**
     * 数据数量为2： 文件路径|更新时间戳<br>
     * 数据数量为3： 文件路径|更新时间戳|文件是否是模块插件
     */
	private Hashtable<String, Long> parseMetaData(List<String> list){
		
		// Lines of the form "path|timestamp" are always kept. "path|timestamp|true" is kept only
		// if its plugin name is among the local plugins. Lines with any other field count are
		// dropped. A non-numeric timestamp makes Long.valueOf throw.
		Hashtable<String, Long> remoteFileMap = new Hashtable<String, Long>();
		//本地plugins集合
		Set<String> pluginSet = getLocalPlugins();
	
		for(String metaData : list){
			final String separator = "\\|";
            String[] tmpTxt = metaData.split(separator);
            if(tmpTxt.length == 3){//模块插件,需要考虑是否执行更新
            	if(Boolean.parseBoolean(tmpTxt[2])){
            		String pluginName = parsePluginName(tmpTxt[0]);
            		if(pluginName != null && pluginSet.contains(pluginName)){
            			// Keys use the platform separator, so they can be appended directly to
            			// local paths.
            			remoteFileMap.put(tmpTxt[0].replace("/", FS), Long.valueOf(tmpTxt[1]));
            		}
            	}else{
            		remoteFileMap.put(tmpTxt[0].replace("/", FS), Long.valueOf(tmpTxt[1]));
            	}
            }else if(tmpTxt.length == 2){
            	//非模块插件
            	remoteFileMap.put(tmpTxt[0].replace("/", FS), Long.valueOf(tmpTxt[1]));
            }
		}
		
		return remoteFileMap;
	}
	
	/**
	 * 获取本地插件集合
	 */
	private Set<String> getLocalPlugins(){
		// localDirectory already ends with a separator, so mixed separators result here.
		String pluginPath = localDirectory.concat("/plugins");
		File file = new File(pluginPath);
		Set<String> pluginSet = new HashSet<String>();
		if(file.exists() && file.isDirectory()){
			String[] filenames = file.list();
			for(String filename : filenames){
				String name = parsePluginName(filename);
				if(name != null){
					pluginSet.add(name);
				}
			}
		}
		return pluginSet;
	}
	
	/**
	 * 获取插件名称
	 */
	private String parsePluginName(String plugin){
		// Names without the module prefix return null. With a "-", the text from index 14 up to
		// the first "-" is returned, skipping the prefix and the dot after it. For example, prefix
		// + ".order-1.2.jar" gives "order". Without a "-", the whole string is returned.
		if(!plugin.startsWith("com.sf.module")){
			return null;
		}
		int index = plugin.indexOf("-");
		if(plugin.length() >= 14 && index != -1){
			return plugin.substring(14, index);
		}else {
			return plugin;
		}
	}
	/**
	 * 执行Java的桌面应用接口打开页面
	 */
	public void openUrlByBrowse(String url) {
		// Nothing is opened when the desktop API or its browse action is unsupported. A failure to
		// open the page is shown as an error dialog.
		if (Desktop.isDesktopSupported()) {
			try {
				URI uri = URI.create(url);
				Desktop dp = Desktop.getDesktop();
				if (dp.isSupported(Desktop.Action.BROWSE)) {
					dp.browse(uri);
				}
			} catch (Exception e) {
				ui.showError("错误", "使用浏览器打开网址[" + url + "]失败" + e);
			}
		}
	}
}
