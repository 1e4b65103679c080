/*
 * Wraps an AmazonS3 client bound to one bucket and offers object puts, reads, listings and bulk
 * deletes, plus message handlers that start registers. Construction picks a client builder from
 * the configured type, then creates the bucket and sets versioning only when the bucket does not
 * exist yet. Uploads go through a TransferManager built on first use; callers either wait or get
 * callbacks, and a plain put is the fallback when the object is still missing afterwards. Reads
 * are served in byte ranges: openPositionableReadStream wraps an S3File whose read calls back into
 * getBuffer, which fetches one ranged GET into a caller buffer.
 */
package com.melsatix.mission.base.s3;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressEventType;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteVersionRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsatix.mission.base.interfaces.IOwned;
import com.melsatix.mission.base.interfaces.IS3InputStream;
import com.melsatix.mission.base.relatedobjects.OwnedService;
import com.melsatix.mission.base.util.PositionableReadStream;
import com.melsatix.mission.base.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class S3ClientConnector extends OwnedService {
	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_BUFFER_SIZE = 8 * 1024 * 1024;
	protected final transient AmazonS3 s3Client;
	protected final String s3Type;
	protected final String bucketName;
	protected final boolean versioning;
	/**
	 * Built on the first call to getTransferManager and reused for every later upload; nothing
	 * else in this class assigns it.
	 */
	protected TransferManager transferManager;

	public static AmazonS3 defaultS3Client(S3Properties properties) {
		// Any type other than DELL, compared case-insensitively, gets the region-based client,
		// while the DELL client uses the configured URL as its endpoint instead of a region; a
		// null type throws here.
		if (properties.type.equalsIgnoreCase("DELL")) {
			return dellS3Client(properties);
		} else {
			return amazonS3Client(properties);

		}
	}

	public static AmazonS3 amazonS3Client(S3Properties properties) {
		return amazonS3ClientFor(properties.url, properties.region, new CredentialsProvider(properties));
	}

	public static AmazonS3 dellS3Client(S3Properties properties) {
		return dellS3ClientFor(properties.url, new CredentialsProvider(properties));
	}

	public static AmazonS3 amazonS3ClientFor(String endpoint, String region, AWSCredentials credentialsProvider) {
		return AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentialsProvider))
				.withPathStyleAccessEnabled(true)
				.withRegion(region)
				.build();
	}

	public static AmazonS3 dellS3ClientFor(String endpoint, AWSCredentials credentialsProvider) {
		// Path-style access puts the bucket name in the URL path instead of the host name, and the
		// endpoint is given an empty signing region.
		return AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(credentialsProvider))
				.withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, ""))
				.build();
	}

	public S3ClientConnector(S3Properties properties) {
		this(defaultS3Client(properties), properties.type, properties.bucketName, properties.versioning);
	}

	public static S3ClientConnector from(String environment) {
		return new S3ClientConnector(S3Properties.from(environment));
	}

	public static S3ClientConnector forBucket(String environment, String bucketName, boolean versioning) {
		return forBucket(S3Properties.from(environment), bucketName, versioning);
	}

	/**
	 * Uses the environment's client settings but takes the bucket name and versioning flag from
	 * the arguments instead of the properties.
	 */
	public static S3ClientConnector forBucket(S3Properties properties, String bucketName, boolean versioning) {
		return new S3ClientConnector(defaultS3Client(properties), properties.type, bucketName, versioning);
	}

	/**
	 * Construction makes network calls: the bucket check and, only for a missing bucket, creation
	 * and versioning setup. An existing bucket keeps whatever versioning it already has, whatever
	 * the flag says.
	 */
	public S3ClientConnector(AmazonS3 s3Client, String s3Type, String bucketName, boolean versioning) {
		this.s3Client = s3Client;
		this.versioning = versioning;
		this.s3Type = s3Type;
		this.bucketName = bucketName;
		if (!doesBucketExist()) {
			createBucket();
			setBucketVersioning(versioning);
		}
	}

	/**
	 * Jackson writes an owned object's fields, not its getters, so its owner, root and hub stay out.
	 */
	@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
	interface OwnedData {
	}

	/**
	 * Nothing is handled until this runs, since the handlers below are only registered here.
	 */
	public void start() {

		// Stores the payload as JSON under the payload's own toString() as key; an owned object is
		// written by its fields. Serialization errors are printed and the message is still logged.
		subscribe("#CREATED", msg -> {
			try {
				createOrReplaceObject("" + msg.getPayload(), new ObjectMapper().addMixIn(IOwned.class, OwnedData.class).writer().writeValueAsString(msg.getPayload()));
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}

			logDebug("createOrReplaceObject - " + msg);
		});

		// A null or empty prefix lists the whole bucket; each key is logged with its size and
		// last-modified time.
		subscribe("S3_LIST", msg -> {
			String prefix = (String) msg.getPayload();
			Stream<S3ObjectSummary> stream = null;
			if (prefix != null && !prefix.isEmpty()) {
				stream = streamWithPrefix(prefix);
			} else {
				stream = stream();
			}
			logInfo("File List for Bucket: " + bucketName);
			stream.forEach(eaSummary -> {

				logInfo("    " + eaSummary.getKey() + " " + eaSummary.getSize() + " " + eaSummary.getLastModified());

			});

		});

		// A null prefix becomes the empty pattern and goes through streamWithPattern, so each
		// matching key costs one extra version-list request.
		subscribe("S3_LIST_VERSIONS", msg -> {
			String prefix = (String) msg.getPayload();
			if (prefix == null) {
				prefix = "";
			}
			streamVersionsWithPattern(prefix).forEach(eaSummary -> {

				logDebug(eaSummary.getKey() + " " + eaSummary.getLastModified());

			});

		});

		// The payload is a bucket name, and the delete runs only when it equals this connector's
		// bucket, so one broadcast message can target a single bucket.
		subscribe("S3_DELETE_ALL", msg -> {
			String bName = (String) msg.getPayload();
			if (bucketName.equals(bName)) {
				deleteAllObjects();
			}

		});

		// The payload is a String array of service id, include pattern and exclude pattern; only
		// the service whose id comes first acts, and an array with fewer than three elements
		// throws.
		subscribe("S3_DELETE", msg -> {
			String[] args = (String[]) msg.getPayload();
			if (getId().equals(args[0])) {
				deleteAllWithPattern(args[1], args[2]);
			}

		});
	}

	public void setBucketVersioning(boolean versioning) {
		// A request is sent only when the flag is true; a false flag leaves the bucket's
		// configuration untouched.
		if (versioning) {
			BucketVersioningConfiguration configuration = new BucketVersioningConfiguration().withStatus(versioning ? BucketVersioningConfiguration.ENABLED : "Disabled");

			SetBucketVersioningConfigurationRequest setBucketVersioningConfigurationRequest = new SetBucketVersioningConfigurationRequest(bucketName, configuration);
			s3Client.setBucketVersioningConfiguration(setBucketVersioningConfigurationRequest);
		}
	}

	/**
	 * Takes the time from the store's clock instead of the local one. It writes an empty object
	 * under a fresh random key, reads back its last-modified time, then deletes the object. This
	 * costs three requests and needs write and delete permission.
	 */
	public Date getUtcTime() {
		String timeNowFile = "TIME_NOW-" + UUID.randomUUID();
		createOrReplaceObject(timeNowFile, "");
		ObjectMetadata file = getObjectMetadata(timeNowFile, null);
		Date lastMod = file.getLastModified();
		deleteObject(timeNowFile);
		return lastMod;
	}

	public void deleteAllObjects() {
		deleteAllObjects(() -> stream());
	}

	public void deleteAllWithPrefix(String prefix, String excludePattern) {
		deleteAllObjects(() -> {
			Stream<S3ObjectSummary> stream = streamWithPrefix(prefix);
			if (excludePattern != null && !excludePattern.trim().isEmpty()) {
				stream = stream.filter(ea -> !StringUtil.matches(ea.getKey(), excludePattern));
			}
			return stream;
		});
	}

	public void deleteAllWithPattern(String includePattern, String excludePattern) {
		deleteAllObjects(() -> {
			Stream<S3ObjectSummary> stream = streamWithPattern(includePattern);
			if (excludePattern != null && !excludePattern.trim().isEmpty()) {
				stream = stream.filter(ea -> !StringUtil.matches(ea.getKey(), excludePattern));
			}
			return stream;
		});

	}

	/**
	 * Each pass fetches a fresh stream, keeps up to 1000 keys last modified before the start time
	 * and deletes them in one batch; the loop ends when a pass finds none. The cutoff from
	 * getUtcTime keeps objects written during the run from being deleted, so writers adding keys
	 * cannot keep the loop going. The stream is fetched again on every pass so that deleted keys
	 * drop out.
	 */
	public void deleteAllObjects(Supplier<Stream<S3ObjectSummary>> streamSupplier) {
		// 1000 is the most keys one S3 multi-object delete request accepts.
		int batchSize = 1000;
		Date now = getUtcTime();
		while (true) {
			long startTime = System.currentTimeMillis();
			// Example: with 2500 old keys, passes delete 1000, 1000 and 500, and a fourth pass
			// finds none and returns.
			List<String> keys = streamSupplier.get().filter(ea -> ea.getLastModified().before(now)).map(ea -> ea.getKey()).limit(batchSize).collect(Collectors.toList());
			if (keys.isEmpty()) {
				return;
			}

			deleteAllObjects(keys);
			long endTime = System.currentTimeMillis();
			logInfo("Deleted - " + keys.size() + " Time - " + (endTime - startTime));
		}
	}

	/**
	 * Each key is percent-encoded as UTF-8 form data, so a space becomes '+' and '/' becomes %2F;
	 * on an encoding error the key passes through unchanged.
	 */
	protected Stream<String> urlEncoded(Stream<String> stream) {
		return stream.map(key -> {
			try {
				return URLEncoder.encode(key, StandardCharsets.UTF_8.toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return key;
		});
	}

	/**
	 * Sends all keys in one multi-object delete. If that request throws, it falls back to one
	 * delete request per key, and an error there propagates to the caller.
	 */
	public void deleteAllObjects(List<String> keys) {
		try {

			List<DeleteObjectsRequest.KeyVersion> keyVersions = keys.stream().map(ea -> new DeleteObjectsRequest.KeyVersion(ea)).collect(Collectors.toList());
			DeleteObjectsRequest deleteRequest = new DeleteObjectsRequest(bucketName).withKeys(keyVersions);
			s3Client.deleteObjects(deleteRequest);
		} catch (Exception ex) {
			keys.forEach(key -> deleteObject(key));
		}
	}

	public void deleteObject(String key) {
		DeleteObjectRequest deleteRequest = new DeleteObjectRequest(bucketName, key);
		s3Client.deleteObject(deleteRequest);
	}

	public void deleteObjectVersion(String key, String version) {
		DeleteVersionRequest deleteVersionRequest = new DeleteVersionRequest(bucketName, key, version);
		s3Client.deleteVersion(deleteVersionRequest);
	}

	public TransferManager getTransferManager() {
		if (transferManager == null) {
			transferManager = TransferManagerBuilder.standard().withS3Client(s3Client).build();
		}
		return transferManager;
	}

	/**
	 * Giving the stream an explicit length lets the client send it without measuring it first; the
	 * content type is fixed as binary.
	 */
	public void putObject(String key, byte[] contentBytes) {
		InputStream is = new ByteArrayInputStream(contentBytes);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentType("application/octet-stream");
		metadata.setContentLength(contentBytes.length);
		s3Client.putObject(new PutObjectRequest(bucketName, key, is, metadata));
	}

	/**
	 * Stores the string as the body under key, replacing any existing object, or adding a new
	 * version when versioning is on.
	 */
	public void createOrReplaceObject(String key, String contents) {
		s3Client.putObject(bucketName, key, contents);
	}
	
	public void createOrReplaceObjectAsync(String key, String contents) {
		try {
			// Encodes the string as UTF-8 and starts an upload without waiting, so completion and
			// any later error are not reported to the caller.
			createOrReplaceObjectAsync(key, contents.getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			//Can't happen
		}
	}

	/**
	 * Upload errors are thrown. Should the object still be missing, the existence check falls back
	 * to a single plain put, which also throws on failure.
	 */
	public void createOrReplaceObject(String key, byte[] bytes) {
		
		createOrReplaceObject(key, new ByteArrayInputStream(bytes), bytes.length, true);
		if (!exists(key)) {
			putObject(key, bytes);
		}
	}

	public void createOrReplaceObjectAsync(String key, byte[] bytes) {
		createOrReplaceObject(key, new ByteArrayInputStream(bytes), bytes.length, false);
	}

	public void createOrReplaceObject(String key, IS3InputStream s3InputStream) {
		// The content length comes from the stream object itself and must match the number of
		// bytes it yields.
		createOrReplaceObject(key, s3InputStream, s3InputStream.getContentLength(), true);
	}
	
	public void createOrReplaceObject(String key, IS3InputStream s3InputStream, boolean wait) {
		createOrReplaceObject(key, s3InputStream, s3InputStream.getContentLength(), wait);
	}

	/**
	 * Errors are thrown. With wait false the method returns at once, and failures after that go
	 * unreported.
	 */
	public void createOrReplaceObject(String key, InputStream inputStream, long size, boolean wait) {
		try {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(size);

			// Giving the content length up front lets the transfer proceed without buffering the
			// whole stream to measure it.
			Upload upload = getTransferManager().upload(bucketName, key, inputStream, metadata);
			if (wait) {
				// Blocks until the upload ends; a failed upload or an interrupt throws here and is
				// rethrown wrapped with the key.
				upload.waitForCompletion();
			}
		} catch (Exception e) {
			throw new RuntimeException("Transfer failed - " + key, e);
		}
	}
	
	public void createOrReplaceObjectAsync(String key, Supplier<IS3InputStream> s3InputStreamSupplier, Consumer<String> onCompletion, Consumer<Exception> onError) {
		// The supplier is called here only to learn the length and is called again for the upload,
		// so it must return a new stream from the start on every call.
		createOrReplaceObjectAsync(key, s3InputStreamSupplier, s3InputStreamSupplier.get().getContentLength(), onCompletion, onError);
	}

	public void createOrReplaceObjectAsync(String key, Supplier<? extends InputStream> inputStreamSupplier, long size, Consumer<String> onCompletion, Consumer<Exception> onError) {
		try {
			ObjectMetadata metadata = new ObjectMetadata();
			metadata.setContentLength(size);

			// Returns as soon as the upload starts; results reach the caller only through the
			// listener below.
			Upload upload = getTransferManager().upload(bucketName, key, inputStreamSupplier.get(), metadata);
			upload.addProgressListener(new ProgressListener() {

				@Override
				public void progressChanged(ProgressEvent progressEvent) {
					// On completion the key's existence is checked. If it is missing, the supplier
					// is called once more and its bytes are written synchronously, and
					// onCompletion runs only after a second check finds the key. onError gets any
					// read failure or a key that is still missing.
					if (progressEvent.getEventType() == ProgressEventType.TRANSFER_COMPLETED_EVENT) {
						
						if (!exists(key)) {
							try {
								createOrReplaceObject(key, inputStreamSupplier.get().readAllBytes());
							} catch (IOException e) {
								onError.accept(new Exception("S3 file failed to write - " + key, e));
								return;
							}
						}
						if (!exists(key)) {
							onError.accept(new Exception("S3 file failed to write - " + key));
							return;
							
							
						}
						onCompletion.accept(key);
					} else if (progressEvent.getEventType() == ProgressEventType.TRANSFER_FAILED_EVENT) {
						onError.accept(new Exception("Transfer failed - " + key));
					}

				}

			});
		} catch (Exception e) {
			// Failures while starting the upload, including a supplier error, go to onError
			// instead of being thrown, and the caught exception is not attached.
			onError.accept(new Exception("Transfer failed - " + key));
		}
	}

	public S3Object getObject(String key) {
		return s3Client.getObject(new GetObjectRequest(bucketName, key));
	}

	public S3Object getObject(String key, String versionId) {
		return s3Client.getObject(new GetObjectRequest(bucketName, key, versionId));
	}

	public void createBucket() {
		if (!doesBucketExist()) {
			// Checking first means calling this on an existing bucket sends no create request.
			s3Client.createBucket(bucketName);
		}
	}

	/**
	 * S3 refuses to delete a bucket that still holds objects, and that error reaches the caller.
	 */
	public void deleteBucket() {
		s3Client.deleteBucket(bucketName);

	}

	public void createOrReplaceObject(String key, File file) {
		s3Client.putObject(bucketName, key, file);
	}

	public boolean doesBucketExist() {
		return s3Client.doesBucketExistV2(bucketName);
	}

	public boolean exists(String key) {
		return s3Client.doesObjectExist(bucketName, key);
	}

	public Stream<S3ObjectSummary> streamWithPrefix(String prefix) {
		// S3Objects pages through listings lazily, so further list requests are issued only as the
		// stream is consumed.
		S3Objects s3Objects = S3Objects.withPrefix(s3Client, bucketName, prefix);
		return StreamSupport.stream(s3Objects.spliterator(), false);

	}

	/**
	 * Lists only under the literal text before the first '*', then filters keys with
	 * StringUtil.matches. Example: 'logs/app*.gz' lists prefix 'logs/app'. A pattern without '*'
	 * is its own prefix, and a leading '*' lists the whole bucket because there is no literal
	 * prefix.
	 */
	public Stream<S3ObjectSummary> streamWithPattern(String pattern) {
		Stream<S3ObjectSummary> stream = null;

		if (pattern.startsWith("*")) {
			stream = stream();
		} else {
			String prefix = pattern.split("\\*")[0];
			stream = streamWithPrefix(prefix);
		}

		return stream.filter(ea -> StringUtil.matches(ea.getKey(), pattern));

	}

	public Stream<S3ObjectSummary> stream() {
		return StreamSupport.stream(S3Objects.inBucket(s3Client, bucketName).spliterator(), false);

	}

	public List<S3VersionSummary> listVersions(String prefix) {
		// Returns only the first response page, capped at 100 versions, and because key is used as
		// a prefix, versions of longer keys that start with the same text are included too.
		final ListVersionsRequest request = new ListVersionsRequest().withBucketName(bucketName).withPrefix(prefix).withMaxResults(100);

		VersionListing result = s3Client.listVersions(request);
		return result.getVersionSummaries();
	}

	public Stream<S3VersionSummary> streamVersionsWithPattern(String pattern) {
		// Each matching key becomes a version-list prefix, so 'a.txt' also brings in versions of
		// 'a.txt.bak'.
		return streamWithPattern(pattern).map(ea -> ea.getKey()).flatMap(ea -> listVersions(ea).stream());
	}

	public InputStreamReader openInputStreamReader(String key) {
		// The reader decodes with the platform default charset.
		return new InputStreamReader(openPositionableReadStream(key));
	}

	public InputStreamReader openInputStreamReader(String key, String versionId) {
		return new InputStreamReader(openPositionableReadStream(key, versionId));

	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key) {
		// A null version reads the current object, and position 0 starts at the first byte.
		return openPositionableReadStream(key, (String) null, 0);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, String versionId) {
		return openPositionableReadStream(key, versionId, 0);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, long position) {
		return openPositionableReadStream(key, (String) null, position);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, String versionId, long startPosition) {
		// Fetches the metadata once, at open time, and the S3File keeps it, so length and date
		// stay fixed. Where the metadata carries a version id, every read targets that version
		// even if the object is replaced later.
		return openPositionableReadStream(key, getObjectMetadata(key, versionId), startPosition);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, String versionId, long startPosition, long endPosition) {
		return openPositionableReadStream(key, getObjectMetadata(key, versionId), startPosition, endPosition);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, ObjectMetadata metadata, long startPosition) {
		return new PositionableReadStream(new S3File(this, key, metadata), startPosition);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, long startPosition, long endPosition) {
		return new PositionableReadStream(new S3File(this, key, getObjectMetadata(key, null)), startPosition, endPosition);
	}

	public PositionableReadStream<S3File> openPositionableReadStream(String key, ObjectMetadata metadata, long startPosition, long endPosition) {
		return new PositionableReadStream(new S3File(this, key, metadata), startPosition, endPosition);
	}

	public ObjectMetadata getObjectMetadata(String key, String versionId) {
		return s3Client.getObjectMetadata(new GetObjectMetadataRequest(bucketName, key, versionId));
	}

	/**
	 * True when the ranged read succeeded, including an empty body; false only when getBuffer
	 * caught an error.
	 */
	public boolean getRange(GetObjectRequest request, byte[] buffer) {
		return -1 != getBuffer(request, buffer);
	}

	public boolean getRange(String file, long position, byte[] buffer) {
		return -1 != getBuffer(file, position, buffer);
	}

	public boolean getRange(String file, String versionId, long position, byte[] buffer) {
		return -1 != getBuffer(file, versionId, position, buffer);
	}

	public int getBuffer(String file, long position, byte[] buffer) {
		// S3 ranges are inclusive at both ends, hence the -1. Example: position 100 with an 8-byte
		// buffer asks for bytes 100 through 107.
		GetObjectRequest request = new GetObjectRequest(bucketName, file).withRange(position, position + buffer.length - 1);

		return getBuffer(request, buffer);
	}

	public int getBuffer(String file, String versionId, long position, byte[] buffer) {
		GetObjectRequest request = new GetObjectRequest(bucketName, file, versionId).withRange(position, position + buffer.length - 1);

		return getBuffer(request, buffer);
	}

	/**
	 * Copies the response one byte at a time into buffer from index 0 and returns the count. Any
	 * exception yields -1, including a missing key, a range past the end or a body longer than
	 * buffer. try-with-resources closes the object and its connection.
	 */
	public int getBuffer(GetObjectRequest request, byte[] buffer) {
		try (S3Object s3Object = s3Client.getObject(request)) {
			int index = 0;
			S3ObjectInputStream stream = s3Object.getObjectContent();
			int next, count = 0;
			while ((next = stream.read()) != -1) {
				buffer[index++] = (byte) next;
				count++;
			}
			return count;
		} catch (Exception e) {
			return -1;
		}
	}

}
