/*
 * Drives the index upgrader end to end. Each test lays out cores under a temporary "data" folder:
 * copies of a bundled old index, indexes written with the current Lucene, or hand-made segments
 * files. It then runs the upgrader's main class in a child JVM and checks its exit status, its
 * merged console output, the luceneCoreUpgrade properties file it leaves in data, and the indexes
 * themselves. The run helper overwrites the output field, so output assertions always concern the
 * latest run. Tests that run the upgrader more than once depend on state left by the earlier run.
 */
package com.telnerex.lucene.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.lucene.codecs.CodecUtil;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.util.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the upgrader as its users do, in a child JVM started in a temporary folder, on the base
 * folder "data" in it. Old cores are copies of a Lucene 5.5.1 index of 3 documents.
 */
public class CvIndexUpgraderTest {

	@Rule
	public TemporaryFolder	temp	= new TemporaryFolder();

	// output of the last run.
	private String			output;

	/**
	 * The temp root is also the child's working directory, so the relative argument "data"
	 * resolves to these same core folders.
	 */
	private Path indexPath( String coreName )
	{
		return temp.getRoot().toPath().resolve( "data" ).resolve( coreName ).resolve( "index" );
	}

	/**
	 * The resource URI is turned into a File, so index-5.5.1 must sit on the class path as a plain
	 * directory.
	 */
	private void oldCore( String coreName ) throws Exception
	{
		FileUtils.copyDirectory( new File( getClass().getResource( "/index-5.5.1" ).toURI() ),
				indexPath( coreName ).toFile() );
	}

	// a core written with this Lucene.
	private void currentCore( String coreName ) throws IOException
	{
		// This writer's single commit writes segments_1, giving generation 1; later checks compare
		// against it to tell whether the upgrader committed again.
		try( FSDirectory dir = FSDirectory.open( indexPath( coreName ) );
				IndexWriter writer = new IndexWriter( dir, new IndexWriterConfig( null ) ) )
		{
			Document document = new Document();
			document.add( new StringField( "id", "1", Field.Store.YES ) );
			writer.addDocument( document );
		}
	}

	/**
	 * Builds "java [-DcustomSolrUpgradeVersion=v] -cp <this JVM's class path> CvIndexUpgrader
	 * args", so the child loads the same classes; a null version leaves the property unset.
	 */
	private int run( String customSolrUpgradeVersion, String... args ) throws Exception
	{
		List<String> command = new ArrayList<>();
		command.add( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString() );
		if( customSolrUpgradeVersion != null )
		{
			command.add( "-DcustomSolrUpgradeVersion=" + customSolrUpgradeVersion );
		}
		command.addAll( Arrays.asList( "-cp", System.getProperty( "java.class.path" ),
				CvIndexUpgrader.class.getName() ) );
		command.addAll( Arrays.asList( args ) );
		// Stderr is merged into stdout, and the stream is read to its end before waitFor, so the
		// child cannot block on a full pipe and output holds both streams.
		Process process = new ProcessBuilder( command ).directory( temp.getRoot() ).redirectErrorStream( true ).start();
		output = IOUtils.toString( process.getInputStream(), StandardCharsets.UTF_8 );
		return process.waitFor();
	}

	private Properties registry() throws IOException
	{
		Properties registry = new Properties();
		try( InputStream in = Files.newInputStream( temp.getRoot().toPath().resolve( "data/luceneCoreUpgrade" ) ) )
		{
			registry.load( in );
		}
		return registry;
	}

	/**
	 * The extra "old" key shows afterwards whether the upgrader kept the file or rewrote it.
	 */
	private void writeRegistry( String indexUpgradedToVersion ) throws IOException
	{
		Files.write( temp.getRoot().toPath().resolve( "data/luceneCoreUpgrade" ),
				Arrays.asList( "indexUpgradedToVersion=" + indexUpgradedToVersion, "old=true" ) );
	}

	/**
	 * For a current core this stays 1 if nothing was committed, and becomes 2 after one upgrade
	 * commit.
	 */
	private long generation( String coreName )
	{
		return SegmentInfos.getLastCommitGeneration( indexPath( coreName ).toFile().list() );
	}

	private void assertUpgraded( String coreName ) throws IOException
	{
		try( FSDirectory dir = FSDirectory.open( indexPath( coreName ) );
				DirectoryReader reader = DirectoryReader.open( dir ) )
		{
			// Equality with Version.LATEST means even the oldest segment was rewritten, and the
			// count of 3 shows no document was lost.
			assertEquals( Version.LATEST, SegmentInfos.readLatestCommit( dir ).getMinSegmentLuceneVersion() );
			assertEquals( 3, reader.numDocs() );
		}
	}

	@Test
	public void upgradesCoresWithSegmentsAndRegistersThem() throws Exception
	{
		oldCore( "c1" );
		oldCore( "c2" );
		Files.createDirectories( indexPath( "noSegments" ) );

		assertEquals( 0, run( null, "data" ) );
		assertTrue( output.contains( "Checking status for Core c1" ) );
		assertUpgraded( "c1" );
		assertUpgraded( "c2" );
		Properties registry = registry();
		assertEquals( Version.LATEST.toString(), registry.getProperty( "indexUpgradedToVersion" ) );
		assertEquals( "true", registry.getProperty( "c1" ) );
		assertEquals( "true", registry.getProperty( "c2" ) );
		assertFalse( registry.containsKey( "noSegments" ) );
		assertTrue( output.contains( "Total Number for Cores upgraded 2" ) );
		assertTrue( output.contains( "Has all cores marked upgraded? true" ) );
	}

	@Test
	public void leavesCoresNewerThanTheBase() throws Exception
	{
		currentCore( "current" );
		// Hand-writes a segments_1 that holds only a codec header with version 99; the upgrader is
		// expected to record this core as not_required.
		try( FSDirectory dir = FSDirectory.open( indexPath( "future" ) );
				IndexOutput out = dir.createOutput( "segments_1", IOContext.DEFAULT ) )
		{
			CodecUtil.writeHeader( out, "segments", 99 );
		}

		assertEquals( 0, run( null, "data" ) );
		assertTrue( output.contains( "Upgrade NOT required for core current" ) );
		// Generation 1 shows no new commit was made to the current core.
		assertEquals( 1, generation( "current" ) );
		assertEquals( "not_required", registry().getProperty( "future" ) );
		assertTrue( output.contains( "Total Number for Cores not required to be upgraded 1" ) );
	}

	@Test
	public void skipIndexCheckUpgradesWithoutTheCheck() throws Exception
	{
		oldCore( "c1" );

		assertEquals( 0, run( null, "data", "-SkipIndexCheck" ) );
		assertFalse( output.contains( "Checking status for Core" ) );
		assertUpgraded( "c1" );
	}

	@Test
	public void enableBackupCopiesEdgeAndVersionCoresBesideTheBase() throws Exception
	{
		oldCore( "edge1" );
		oldCore( "version1" );
		oldCore( "other" );

		assertEquals( 0, run( null, "data", "-enablebackup" ) );
		// Exactly one backup folder, prefixed data.backup.5_5_1. and placed beside data, is
		// expected. It holds edge1 and version1 but not "other", although all three cores are old.
		File[] backups = temp.getRoot().listFiles( ( dir, name ) -> name.startsWith( "data.backup.5_5_1." ) );
		assertEquals( 1, backups.length );
		assertEquals( new HashSet<>( Arrays.asList( "edge1", "version1" ) ),
				new HashSet<>( Arrays.asList( backups[0].list() ) ) );
		assertTrue( new File( backups[0], "edge1/index/segments_1" ).exists() );
	}

	@Test
	public void verbosePrintsTheInfoStreams() throws Exception
	{
		oldCore( "c1" );

		assertEquals( 0, run( null, "data", "-verbose" ) );
		// Both strings come from info streams that are printed only when -verbose is given.
		assertTrue( output.contains( "Segments file=segments_1" ) );
		assertTrue( output.contains( "IW 0 [" ) );
	}

	@Test
	public void customSolrUpgradeVersionReplacesTheBase() throws Exception
	{
		currentCore( "current" );

		// "Default" behaves like an unset property. With 7.0.0 the current core is rewritten, so
		// its generation goes from 1 to 2. A non-numeric value such as "seven" ends the run with
		// status 255.
		assertEquals( 0, run( "Default", "data" ) );
		assertTrue( output.contains( "Upgrade NOT required for core current" ) );
		assertEquals( 0, run( "7.0.0", "data" ) );
		assertTrue( output.contains( "Starting index upgrade for Core current" ) );
		assertEquals( 2, generation( "current" ) );
		assertEquals( 255, run( "seven", "data" ) );
		assertTrue( output.contains( "Failed to upgrade index" ) );
	}

	@Test
	public void registryIsResetUnlessItsVersionIsAboveTheRunVersion() throws Exception
	{
		oldCore( "c1" );

		// A registry at 9.0.0 is kept with its extra key and gains c1. A registry at 5.5.1 is
		// reset to Version.LATEST and loses the key. An unparsable version exits 255.
		writeRegistry( "9.0.0" );
		assertEquals( 0, run( null, "data" ) );
		Properties registry = registry();
		assertEquals( "9.0.0", registry.getProperty( "indexUpgradedToVersion" ) );
		assertEquals( "true", registry.getProperty( "old" ) );
		assertEquals( "true", registry.getProperty( "c1" ) );

		writeRegistry( "5.5.1" );
		assertEquals( 0, run( null, "data" ) );
		registry = registry();
		assertEquals( Version.LATEST.toString(), registry.getProperty( "indexUpgradedToVersion" ) );
		assertFalse( registry.containsKey( "old" ) );
		assertEquals( "true", registry.getProperty( "c1" ) );

		writeRegistry( "bad" );
		assertEquals( 255, run( null, "data" ) );
	}

	@Test
	public void summaryCountsALastCoreThatFailed() throws Exception
	{
		// A segments_1 holding plain text makes the only core fail. The summary must still count
		// that last core, so the all-upgraded flag is false and the registry records false.
		Files.createDirectories( indexPath( "broken" ) );
		Files.write( indexPath( "broken" ).resolve( "segments_1" ), Arrays.asList( "broken" ) );

		assertEquals( 0, run( null, "data" ) );
		assertTrue( output.contains( "Has all cores marked upgraded? false" ) );
		assertEquals( "false", registry().getProperty( "broken" ) );
	}

	@Test
	public void usageAndInvalidBaseEndWithTheirExitStatus() throws Exception
	{
		// No arguments print usage and exit 254; a plain file named data is rejected with 255.
		assertEquals( 254, run( null ) );
		assertTrue( output.contains( "Usage:" ) );

		temp.newFile( "data" );
		assertEquals( 255, run( null, "data" ) );
		assertTrue( output.contains( "Not a valid Data Directory" ) );
	}
}
