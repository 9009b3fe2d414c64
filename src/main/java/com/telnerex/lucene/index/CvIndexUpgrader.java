package com.telnerex.lucene.index;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.index.CheckIndex;
import org.apache.lucene.index.IndexFormatTooNewException;
import org.apache.lucene.index.IndexUpgrader;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.InfoStream;
import org.apache.lucene.util.PrintStreamInfoStream;
import org.apache.lucene.util.Version;

/**
 * Index upgrader utility will upgrade Solr Index from one version to another. 
 * this will be done for targeted Cores. For that purpose the tool will scan 
 * the data directory and will see if index files are present and 
 * will list all the eligible core folders to be checked for upgrade. 
 * 
 * If checking index status is not skipped, a core whose index is newer than 
 * the base version is left as it is; otherwise the index status is checked 
 * and Lucene is triggered to upgrade the index.
 * 
 * The utility will maintain a registry of the upgrade status and persist it 
 * in the base folder. 
 * 
 *  How do you invoke the Upgrader ? You can just compile and use classpath or 
 *  Just use the jar
 *  
 *  Usage: java.exe -cp sa-luceneupgrader.jar IndexUpgrader <LuceneIndexBaseDir> <-verbose> <-skipindexcheck>.
 *  
 *  example:
 *        
 *    java.exe -cp sa-luceneupgrader.jar IndexUpgrader C:\SA_PLATFORM\Solr\data -enablebackup
 */
public class CvIndexUpgrader {

	// Default base version 5.5.1.
	private static final Version				DEFAULT_BASE_VERSION
													= Version.fromBits( 5, 5, 1 );

	// Upgrade registry file to maintain upgrade status for cores.
	private static final String					UPGRADE_REG_FILE
													= "luceneCoreUpgrade";

	// Registry property holding the Lucene version the index was last
	// upgraded to.
	private static final String					UPGRADE_TO_VERSION
													= "indexUpgradedToVersion";

	// Represent Last upgrade was failed
	private static final String					FALSE		= "false";

	// Represent core upgrade is not required as core version is higher than
	// current version
	private static final String					NOT_REQUIRED
													= "not_required";

	/**
	 * 
	 * Main program entry point. The program accepts search index base directory
	 * as argument. All core (data) directory paths should be added as child
	 * folder to this base dir provided. And optional flags as argument. -verbose
	 * - for verbose index check output -skipindexcheck - skip status check and
	 * just run upgrade irrespective of index status. -enablebackup - enable backup
	 * before upgrade.
	 * 
	 * java.exe -cp sa-luceneupgrader.jar IndexUpgrader <LuceneIndexBaseDir> <-verbose> <-skipindexcheck>.
	 * 
	 * @param args
	 *          command line arguments.
	 */
	public static void main( String[] args )
	{
		int exitStatus = 0;

		CvIndexUpgrader upgrader = new CvIndexUpgrader();

		if( args != null && args.length >= 1 )
		{
			try
			{
				String dataDir = "";

				if(args[0] != null && !args[0].isEmpty())
				{
					dataDir = args[0];
				}
				
				// Flags start after the base directory, match without regard to case and may
				// repeat. Unknown arguments are ignored.
				for(int index = 1; index < args.length; index++ )
				{
					if( "-verbose".equalsIgnoreCase( args[index] ) )
					{
						upgrader.runOptions.verbose = true;
					}

					if( "-skipindexcheck".equalsIgnoreCase( args[index] ) )
					{
						upgrader.runOptions.skipIndexCheck = true;
					}

					if( "-enablebackup".equalsIgnoreCase( args[index] ) )
					{
						upgrader.runOptions.backup = true;
					}

				}

				String customSolrUpgradeVersion =
						System.getProperty( "customSolrUpgradeVersion" );
				// The system property overrides the 5.5.1 base. "DEFAULT" in any case keeps it,
				// and an unparsable value fails the whole run with exit status -1.
				if(customSolrUpgradeVersion != null && !customSolrUpgradeVersion.equalsIgnoreCase( "DEFAULT" ))
				{
					upgrader.printMessage( "Using custom version {0}", customSolrUpgradeVersion );
					upgrader.runOptions.version = Version.parse( customSolrUpgradeVersion );
				}

				upgrader.upgradeLuceneIndex( Paths.get( dataDir ) );
			}
			catch( Throwable t )
			{
				upgrader.printMessage( "Failed to upgrade index", t );
				exitStatus = -1;
			}
		}
		else
		{
			upgrader.printMessage(
					"Usage: java.exe -cp sa-luceneupgrader.jar {0} <LuceneIndexBaseDir> <-verbose> <-skipindexcheck>",
					CvIndexUpgrader.class.getCanonicalName() );
			exitStatus = -2;
		}
		// Exit status is 0 on success, -1 when the run throws, including an invalid base
		// directory, and -2 on missing arguments. Per-core failures are caught inside the run and
		// do not change it.
		System.exit( exitStatus );
	}

	// Run time variables.
	private Options runOptions = new Options();

	/**
	 * Check index and run upgrade , if needed.
	 * 
	 * @param coreName
	 *          name of the core
	 * @param indexPath
	 *          actual index path under data path.
	 * @return true if upgrade is done without issue. If the core is newer than
	 *         the base version, no upgrade is done and true is returned.
	 * 
	 * @throws IOException
	 *           fail to access Lucene index files.
	 */
	private boolean checkAndUpgradeCore( String coreName, Path indexPath ) throws IOException
	{
		boolean checkAndUpgradeCore = false;

		FSDirectory indexDirectory = FSDirectory.open( indexPath );
		try
		{
			printMessage( "Checking status for Core {0}", coreName );

			Version indexVersion = getIndexVersion( coreName, indexDirectory );

			// A null index version always falls through to the check-and-upgrade branch. An index
			// newer than the run version is left untouched and counted as a success.
			if( indexVersion != null && indexVersion.hashCode() > runOptions.version.hashCode() )
			{
				// this index is at higher level, definitely upgrade is not required.
				printMessage(
						"Upgrade NOT required for core {0} since core is created after {1}, version: {2}", coreName,
						runOptions.version.toString(), indexVersion );
				checkAndUpgradeCore = true;
			}
			else
			{
				printMessage( "Checking core {0} status with version {1}...", coreName, indexVersion );

				// check the index status
				CheckIndex checkIndex = new CheckIndex( indexDirectory );
				if( runOptions.verbose )
				{
					checkIndex.setInfoStream( System.out, false );
				}
				checkIndex.setChecksumsOnly( true );

				CheckIndex.Status status;
				try
				{
					status = checkIndex.checkIndex();
				}
				finally
				{
					// CheckIndex holds the index write lock while open, so it must be closed before
					// IndexUpgrader opens its own writer on the same directory.
					checkIndex.close();
				}
				printMessage( "Status for Core {0}: {1}", coreName,
						status.clean );

				// The upgrade runs whatever status.clean reports; the check result is only logged.
				checkAndUpgradeCore = upgradeCore( coreName, indexDirectory, indexVersion );
			}
		}
		finally
		{
			indexDirectory.close();
		}

		printMessage( "Core {0} upgrade status {1}",
				coreName, checkAndUpgradeCore );

		return checkAndUpgradeCore;

	}

	/**
	 * do the backup of data folder.
	 * 
	 * @param srcPath
	 * @param backupSuffix
	 */
	private void doBackup( Path srcPath, String backupSuffix )
	{
		// The parent path plus the suffix names a sibling of the base data folder, and
		// copyDirectoryToDirectory nests the core inside it. For core C:\data\edge1 and suffix
		// ".backup.5_5_1.<timestamp>", edge1 is copied into C:\data.backup.5_5_1.<timestamp>. A
		// failed copy is only logged and the upgrade still goes ahead.
		Path destPath = Paths.get( srcPath.getParent() + backupSuffix );
		try
		{
			FileUtils.copyDirectoryToDirectory( srcPath.toFile(), destPath.toFile() );
		}
		catch( Exception e )
		{
			printMessage( "Copy Failed from {0} to {1}",
					e, srcPath, destPath );
		}
	}

	/**
	 * determine the index version.
	 * 
	 * @param coreName
	 *          name of the core
	 * @param indexDirectory
	 *          index data directory.
	 * @return LUcene version , using which the index is created.
	 * @throws IOException
	 *           fail to scan lucene index files
	 */
	private Version getIndexVersion( String coreName, FSDirectory indexDirectory ) throws IOException
	{
		printMessage( "Get Index version for {0}", coreName );

		SegmentInfos segmentInfos = SegmentInfos.readLatestCommit( indexDirectory );
		Version luceneVersion = null;
		if( segmentInfos != null )
		{
			// without segments there is no min segment version, use the commit version
			if( segmentInfos.size() > 0 )
			{
				// The oldest segment decides whether an upgrade is needed, since any older segment
				// still needs rewriting.
				luceneVersion = segmentInfos.getMinSegmentLuceneVersion();
			}
			else
			{
				// A commit with no segments has no minimum segment version, so the commit's own
				// version is used.
				luceneVersion = segmentInfos.getCommitLuceneVersion();
			}
		}
		printMessage( "Index version for {0} is {1}", coreName,
				luceneVersion );

		return luceneVersion;
	}

	/**
	 * backup dir will have version as string , hence extract this version name
	 * from the version.
	 * 
	 * @param version
	 * @return version as string token sep by '_'
	 */
	private String getVersionAsString( Version version )
	{
		if( version != null )
		{
			// A version such as 5.5.1 becomes "5_5_1" for use in folder names. Null becomes "0".
			return version.toString().replaceAll( "\\.", "_" );
		}
		return "0";
	}

	/**
	 * check if marked all cores upgraded.
	 * 
	 * @param upgradePropFilePath
	 *          file path having upgrade stats
	 * @return true if having all cores got upgrade.
	 * @throws IOException
	 *           fail to read upgrade info
	 */
	private boolean hasAllCoresMarkedUpgraded( Path upgradePropFilePath ) throws IOException
	{
		boolean hasAllCoresMarkedUpgraded = true;

		if( Files.exists( upgradePropFilePath ) )
		{
			FileInputStream inStream = null;
			try
			{
				inStream = new FileInputStream( upgradePropFilePath.toFile() );
				Properties upgradeProp = new Properties();
				upgradeProp.load( inStream );
				for( Object coreUpgraded : upgradeProp.values() )
				{
					// Only the literal "false" counts as not upgraded. "true", "not_required" and
					// the version entry all pass. A missing registry file gives true.
					if( coreUpgraded instanceof String
							&& FALSE.equalsIgnoreCase( (String) coreUpgraded ) )
					{
						// still not all cores were upgraded.
						hasAllCoresMarkedUpgraded = false;
						break;
					}
				}
			}
			finally
			{
				if( inStream != null )
				{
					inStream.close();
				}
			}

		}

		return hasAllCoresMarkedUpgraded;
	}

	/**
	 * persist upgrader registry after each index upgrade. This will help
	 * keep the status of re-upgrade.
	 * 
	 * @param upgradeRegistry
	 *          file path
	 * @param upgradeProp
	 *          upgrade properties
	 */
	private void persistUpgrade( Path upgradeRegistry, Properties upgradeProp )
	{
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream( upgradeRegistry.toFile() );
			// Each store rewrites the whole file from the given properties. Write failures are
			// only logged.
			upgradeProp.store( outStream, "DO NOT DELETE, created by Lucene Upgrader!" );
		}
		catch( Exception e )
		{
			printMessage( "Cannot Save to {0}", e, upgradeRegistry );
		}
		finally
		{
			if( outStream != null )
			{
				try
				{
					outStream.close();
				}
				catch( IOException e )
				{
					// no need to do anything
				}
			}
		}
	}

	/**
	 * print messages
	 * 
	 * @param pattern
	 * @param arguments
	 */
	private void printMessage( String pattern, Object... arguments )
	{
		System.out.println( MessageFormat.format( pattern, arguments ) );
	}

	/**
	 * print throwable and its meassage with message.
	 * 
	 * @param pattern
	 * @param t
	 * @param arguments
	 */
	private void printMessage( String pattern, Throwable t, Object... arguments )
	{
		System.out.println( MessageFormat.format( pattern, arguments ) );
		// The stack trace goes to standard output, so all diagnostics land in one stream.
		t.printStackTrace( System.out );
	}

	/**
	 * check if it is required for core to back. It will restrict the lucene
	 * data dir to get backup.
	 * 
	 * @param coreName
	 *          solr core/collection name
	 * @return true , if backup is needed for argument core.
	 */
	private boolean shouldBackup( String coreName )
	{
		// A backup happens only with -enablebackup and for core names starting with "edge" or
		// "version". The prefix match is case-sensitive.
		return runOptions.backup && ( coreName.startsWith( "edge" ) || coreName.startsWith( "version" ) );
	}

	/**
	 * upgrade index
	 * 
	 * @param coreName
	 *          name of the core
	 * @param indexDirectory
	 *          index directory to upgrade
	 * @return true if successfully upgraded.
	 * @throws IOException
	 *           fail to access lucene index files.
	 */
	private boolean upgradeCore( String coreName, FSDirectory indexDirectory, Version indexVersion )
			throws IOException
	{
		printMessage( "Starting index upgrade for Core {0} from {1} to {2}",
				coreName, indexVersion, Version.LATEST );

		IndexUpgrader upgrader;
		if( runOptions.verbose )
		{
			// set infostream for verbose output
			upgrader = new IndexUpgrader( indexDirectory,
					new PrintStreamInfoStream( System.out ), true );
		}
		else
		{
			// The third argument makes IndexUpgrader drop prior commits, so after a run only the
			// upgraded commit remains and older commit points cannot be reopened.
			upgrader = new IndexUpgrader( indexDirectory, (InfoStream) null, true );
		}

		upgrader.upgrade();

		printMessage( "Upgrade for Core from {0} from {1} to {2} Completed",
				coreName, indexVersion, Version.LATEST );

		return true;
	}

	/**
	 * upgrade core for argument core index path.
	 * 
	 * @param coreName
	 *          core name
	 * @param indexPath
	 *          core index dir
	 * @param indexVersion
	 *          index version
	 * @return true if finished upgrade successfully without issue.
	 * @throws Exception
	 *           fail to upgrade core.
	 */
	private boolean upgradeCore( String coreName, Path indexPath, Version indexVersion )
			throws Exception
	{
		FSDirectory indexDirectory = FSDirectory.open( indexPath );
		try
		{
			return upgradeCore( coreName, indexDirectory, indexVersion );
		}
		finally
		{
			indexDirectory.close();
		}
	}

	/**
	 * Upgrader entry point.
	 * 
	 * @param baseDataDir
	 *          base data directory
	 * @throws IOException
	 *           fail to access Lucene data dir
	 */
	protected void upgradeLuceneIndex( Path baseDataDir ) throws IOException, ParseException
	{
		printMessage( "Starting Index Upgrader Path:{0}, indexCheck:{1} ", baseDataDir,
				runOptions.skipIndexCheck );

		if( Files.isDirectory( baseDataDir ) )
		{
			// upgrade registry to mark the status.
			Path upgradeRegistry = baseDataDir.resolve( UPGRADE_REG_FILE );
			Properties upgradeProp = new Properties();
			// An unreadable registry is only logged. The upgrade continues with whatever was
			// loaded, which usually leaves no stored version and triggers the reset below.
			if( Files.exists( upgradeRegistry ) )
			{
				// already some upgrade registry is available, hence use the same and
				// update the upgrade.
				FileInputStream inStream = null;
				try
				{
					inStream = new FileInputStream( upgradeRegistry.toFile() );
					upgradeProp.load( inStream );
				}
				catch( Exception e )
				{
					printMessage( "Cannot read upgrade info from {0}", upgradeRegistry );
				}
				finally
				{
					if( inStream != null )
					{
						try
						{
							inStream.close();
						}
						catch( IOException e )
						{
							// no need to do anything
						}
					}
				}
			}

			// filter to restrict upgrade to core folders having index segment files
			DirectoryStream.Filter<Path> folderOnlyFilter = new DirectoryStream.Filter<Path>() {

				@Override
				public boolean accept( Path folderPath ) throws IOException
				{
					Path indexPath = folderPath.resolve( "index" );
					if( Files.exists( indexPath ) )
					{
						// check segment file is existing
						Predicate<? super Path> segmentPredicate = new Predicate<Path>() {

							@Override
							public boolean test( Path file )
							{
								// The match ignores case, so "SEGMENTS_1" also qualifies a folder.
								return file.getFileName().toString().toLowerCase().startsWith( "segments_" );
							}
						};

						// limit(1) stops the listing at the first "segments_" file. Files.list
						// holds an open directory handle, so the stream must be closed as below.
						Stream<Path> files = Files.list( indexPath ).filter( segmentPredicate ).limit( 1 );

						boolean segmentFileFound = files.count() > 0;
						files.close();

						// if any core data folder has segment file, it is valid for
						// upgrade review
						return segmentFileFound;
					}
					return false;
				}
			};

			// IF previous run of the upgrader was for lower version, we need to
			// re-check the index again
			String lastVersion =
					upgradeProp.getProperty( UPGRADE_TO_VERSION );
			// The registry is reset when no version was recorded or when the run version is on or
			// after the recorded one. With the default 5.5.1 and a stored 6.x, the old registry is
			// kept. The reset stores Version.LATEST, not the run version. A malformed stored value
			// makes Version.parse throw ParseException out of this method.
			if( lastVersion == null || lastVersion.isEmpty() ||

					runOptions.version.onOrAfter( Version.parse( lastVersion ) ) )
			{
				// remove entire data as we need to recheck index and upgrade to
				// latest version as source version has changed, and previous version
				// is lower than this
				upgradeProp = new Properties();
				upgradeProp.setProperty(
						UPGRADE_TO_VERSION, Version.LATEST.toString() );
				persistUpgrade( upgradeRegistry, upgradeProp );
			}

			// obtain core data folder list
			DirectoryStream<Path> directoryStream = Files.newDirectoryStream( baseDataDir, folderOnlyFilter );
			// Locale.ROOT keeps the timestamp digits ASCII. The suffix is computed once, so every
			// core in one run shares a single backup folder.
			SimpleDateFormat fmt = new SimpleDateFormat( "yyyyMMddHHmmss", Locale.ROOT );
			String backupSuffix =
					".backup." + getVersionAsString( runOptions.version ) + "." + fmt.format( new Date() );

			// statistics
			int coresUpgradedCount = 0;
			int coresFailedToUpgradeCount = 0;
			int coreUpgradeNotRequired = 0;

			for( Path coreDataDir : directoryStream )
			{
				printMessage( "================================================================" );
				String coreName = coreDataDir.getFileName().toString();

				if( shouldBackup( coreName ) )
				{
					// do backup
					printMessage( "Start Backup for core {0}, Path {1}", coreName, coreDataDir );
					doBackup( coreDataDir, backupSuffix );
					printMessage( "Backup for core {0} completed!", coreName );
				}
				else
				{
					// allow backup to be skip.
					printMessage( "Backup NOT REQUIRED for core {0}", coreName );
				}

				Path indexPath = coreDataDir.resolve( "index" );
				try
				{
					// proceed with upgrade
					boolean coreUpgraded = false;
					if( runOptions.skipIndexCheck )
					{
						// just upgrade index
						coreUpgraded = upgradeCore( coreName, indexPath, runOptions.version );
					}
					else
					{
						// check index to see if core needs upgrade.
						coreUpgraded = checkAndUpgradeCore( coreName, indexPath );
					}

					// log stats
					if( coreUpgraded )
					{
						coresUpgradedCount++;
						printMessage( "Upgrade for core {0} complete", coreName );
					}
					else
					{
						coresFailedToUpgradeCount++;
						printMessage( "Upgrade FAILED for core {0}", coreName );
					}
					// The status is stored as "true" or "false"; only "false" marks the run as
					// incomplete. The registry is rewritten after every core, so progress survives
					// an abort.
					upgradeProp.setProperty( coreName, String.valueOf( coreUpgraded ) );
					persistUpgrade( upgradeRegistry, upgradeProp );
				}
				catch( IndexFormatTooNewException ex )
				{
					// if the core version is above the current version handle it
					coreUpgradeNotRequired++;
					upgradeProp.setProperty( coreName, NOT_REQUIRED );
					printMessage( "Upgrade not required for core {0} as index version is higher than upgrader version",
							coreName );
				}
				catch( Throwable t )
				{
					coresFailedToUpgradeCount++;
					upgradeProp.setProperty( coreName, FALSE );
					printMessage( "Upgrade FAILED for core {0}", t, coreName );
				}
			}

			directoryStream.close();

			printMessage( "================================================================" );
			printMessage( "Total Number for Cores upgraded {0}",
					coresUpgradedCount );

			printMessage( "Total Number for Cores failed to upgrade {0}",

					coresFailedToUpgradeCount );

			printMessage( "Total Number for Cores not required to be upgraded {0}",

					coreUpgradeNotRequired );

			persistUpgrade( upgradeRegistry, upgradeProp );
			boolean hasAllCoresMarkedUpgraded = hasAllCoresMarkedUpgraded( upgradeRegistry );

			printMessage( "Has all cores marked upgraded? {0}",
					hasAllCoresMarkedUpgraded );

			printMessage( "Index Upgrader Completed." );
		}
		else
		{
			throw new IOException( "Not a valid Data Directory " + baseDataDir );
		}
	}

	/**
	 * The defaults give no verbose output, the index check on, no backup and a base version of
	 * 5.5.1.
	 */
	class Options {
		// verbose output.
		public boolean verbose;
		// skip index check.
		public boolean skipIndexCheck;
		// need to do backup.
		public boolean backup;

		// from which version need upgrade, this version could be read from some
		// config.
		public Version version;

		public Options()
		{
			verbose = false;
			skipIndexCheck = false;
			backup = false;
			version = DEFAULT_BASE_VERSION;
		};
	}

}
