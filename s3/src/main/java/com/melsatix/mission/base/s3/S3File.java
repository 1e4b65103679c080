/*
 * Presents one stored object as a file, combining its key with metadata captured when it was
 * opened. Name, extension and path come from splitting the key on '/' and '.', and read fetches
 * byte ranges through the connector's getBuffer. Example: key 'a/b/report.tar.gz' gives full name
 * 'report.tar.gz', name 'report', extension 'gz' and path 'a/b'.
 */
package com.melsatix.mission.base.s3;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.melsatix.mission.base.interfaces.IFile;

import java.util.Date;

public class S3File implements IFile {
	protected final S3ClientConnector clientConnector;
	protected final String key;
	protected final ObjectMetadata metadata;

	public S3File(S3ClientConnector clientConnector, String key, ObjectMetadata metadata) {
		super();
		this.clientConnector = clientConnector;
		this.key = key;
		this.metadata = metadata;
	}

	@Override
	public String getFullName() {
		// Takes the text after the last '/', and a key with no '/' is returned whole.
		String[] strs = getFullPath().split("/");
		return strs[strs.length - 1];
	}

	@Override
	public String getName() {
		return getFullName().split("\\.")[0];
	}

	@Override
	public String getExtension() {
		String[] strs = getFullName().split("\\.");
		if (strs.length > 1) {
			return strs[strs.length - 1];
		}
		return "";
	}

	@Override
	public Date getDate() {
		return metadata.getLastModified();
	}

	@Override
	public long getTimestampMillis() {
		return metadata.getLastModified().getTime();
	}

	@Override
	public String getFullPath() {
		return key;
	}

	@Override
	public long getContentLength() {
		return metadata.getContentLength();

	}

	/**
	 * The requested range is sized by length and pinned to the version in the captured metadata.
	 */
	@Override
	public int read(byte[] buffer, long filePosition, long length) {

		return clientConnector.getBuffer(new GetObjectRequest(clientConnector.bucketName, key, metadata.getVersionId())
				.withRange(filePosition, filePosition + length - 1), buffer);
	}

	@Override
	public String getPath() {
		// Joins every segment but the last with '/', so a key without '/' gives an empty path.
		String[] strs = getFullPath().split("/");
		String path = "";
		boolean first = true;
		for (int i = 0; i < strs.length - 1; i++) {
			if (first) {
				path += strs[i];
				first = false;
			} else {
				path += "/" + strs[i];
			}
		}
		return path;
	}

	@Override
	public String getVersionId() {
		return metadata.getVersionId();
	}

}
