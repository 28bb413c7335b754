//! Three-way sync of a vault's files with its R2 bucket (the S3 API, path-style, signed with AWS
//! Signature V4), against the record of the last sync in `.clarity/sync-state.json`.
use crate::vault::{self, R2Config, DEVICE_FILES};
use crate::{ClarityError, Result};
use ring::{digest, hmac};
use serde_json::{json, Value};
use std::collections::{BTreeMap, BTreeSet};
use std::io::Read;
use std::time::{SystemTime, UNIX_EPOCH};

#[derive(Default)]
pub struct SyncReport {
    pub uploaded: u32,
    pub downloaded: u32,
    pub conflicts: Vec<String>,
    pub deleted_local: u32,
    pub deleted_remote: u32,
}

/// For each path: the content's sha256 and the object's ETag at the last sync.
type State = BTreeMap<String, (String, String)>;

fn sha256_hex(bytes: &[u8]) -> String {
    hex::encode(digest::digest(&digest::SHA256, bytes))
}

fn hmac_sha256(key: &[u8], data: &[u8]) -> Vec<u8> {
    hmac::sign(&hmac::Key::new(hmac::HMAC_SHA256, key), data).as_ref().to_vec()
}

/// URI-encodes all but S3's unreserved characters.
fn encode(s: &str) -> String {
    s.bytes()
        .map(|b| match b {
            b'A'..=b'Z' | b'a'..=b'z' | b'0'..=b'9' | b'-' | b'.' | b'_' | b'~' => (b as char).to_string(),
            _ => format!("%{:02X}", b),
        })
        .collect()
}

/// The date ("YYYYMMDD") and time ("YYYYMMDDTHHMMSSZ") of now, in UTC.
fn amz_date() -> (String, String) {
    let secs = SystemTime::now().duration_since(UNIX_EPOCH).unwrap().as_secs() as i64;
    let (days, rest) = (secs / 86_400, secs % 86_400);
    // Days since 1970-01-01 to a civil date, in 400-year eras starting in March.
    let z = days + 719_468;
    let (era, doe) = (z / 146_097, z % 146_097);
    let yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365;
    let doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    let mp = (5 * doy + 2) / 153;
    let day = doy - (153 * mp + 2) / 5 + 1;
    let month = if mp < 10 { mp + 3 } else { mp - 9 };
    let year = yoe + era * 400 + (month <= 2) as i64;
    let date = format!("{:04}{:02}{:02}", year, month, day);
    let time = format!("{}T{:02}{:02}{:02}Z", date, rest / 3600, rest % 3600 / 60, rest % 60);
    (date, time)
}

/// The text of the first `<name>` element in `xml`.
fn xml_tag(xml: &str, name: &str) -> Option<String> {
    let start = xml.find(&format!("<{}>", name))? + name.len() + 2;
    let end = start + xml[start..].find(&format!("</{}>", name))?;
    let text = &xml[start..end];
    Some(text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"))
}

struct Bucket {
    endpoint: String,
    host: String,
    config: R2Config,
}

impl Bucket {
    fn open(vault: &str) -> Result<Bucket> {
        let config = vault::load_sync_config(vault).map_err(|e| match e {
            ClarityError::WrongPassphrase => ClarityError::Sync("the saved sync settings can't be opened with this key".into()),
            e => e,
        })?;
        let endpoint = std::env::var("CLARITY_R2_ENDPOINT")
            .unwrap_or_else(|_| format!("https://{}.r2.cloudflarestorage.com", config.account_id))
            .trim_end_matches('/')
            .to_string();
        let host = endpoint.split("://").last().unwrap_or_default().to_string();
        Ok(Bucket { endpoint, host, config })
    }

    fn request(&self, method: &str, key: Option<&str>, query: &[(&str, &str)], body: &[u8]) -> Result<ureq::Response> {
        let mut path = format!("/{}", encode(&self.config.bucket));
        for segment in key.into_iter().flat_map(|k| k.split('/')) {
            path = format!("{}/{}", path, encode(segment));
        }
        let mut query: Vec<String> = query.iter().map(|(k, v)| format!("{}={}", encode(k), encode(v))).collect();
        query.sort();
        let query = query.join("&");
        let (date, time) = amz_date();
        let payload = sha256_hex(body);
        let signed_headers = "host;x-amz-content-sha256;x-amz-date";
        let canonical = format!(
            "{}\n{}\n{}\nhost:{}\nx-amz-content-sha256:{}\nx-amz-date:{}\n\n{}\n{}",
            method, path, query, self.host, payload, time, signed_headers, payload
        );
        let scope = format!("{}/auto/s3/aws4_request", date);
        let to_sign = format!("AWS4-HMAC-SHA256\n{}\n{}\n{}", time, scope, sha256_hex(canonical.as_bytes()));
        let mut signing_key = hmac_sha256(format!("AWS4{}", self.config.secret_key).as_bytes(), date.as_bytes());
        for part in ["auto", "s3", "aws4_request"] {
            signing_key = hmac_sha256(&signing_key, part.as_bytes());
        }
        let authorization = format!(
            "AWS4-HMAC-SHA256 Credential={}/{}, SignedHeaders={}, Signature={}",
            self.config.access_key_id, scope, signed_headers, hex::encode(hmac_sha256(&signing_key, to_sign.as_bytes()))
        );
        let url = if query.is_empty() { format!("{}{}", self.endpoint, path) } else { format!("{}{}?{}", self.endpoint, path, query) };
        let response = ureq::request(method, &url)
            .set("x-amz-date", &time)
            .set("x-amz-content-sha256", &payload)
            .set("authorization", &authorization)
            .send_bytes(body);
        match response {
            Ok(response) => Ok(response),
            Err(ureq::Error::Status(status, response)) => {
                let text = response.into_string().unwrap_or_default();
                let message = xml_tag(&text, "Message").unwrap_or(text);
                Err(ClarityError::Sync(format!("{} {} failed with HTTP {}: {}", method, key.unwrap_or("bucket"), status, message)))
            }
            Err(e) => Err(ClarityError::Sync(format!("the bucket can't be reached: {}", e))),
        }
    }

    /// Every object's key and ETag, following continuation tokens (ListObjectsV2).
    fn list(&self) -> Result<BTreeMap<String, String>> {
        let mut objects = BTreeMap::new();
        let mut token: Option<String> = None;
        loop {
            let mut query = vec![("list-type", "2")];
            if let Some(token) = &token {
                query.push(("continuation-token", token.as_str()));
            }
            let xml = self.request("GET", None, &query, b"")?.into_string()
                .map_err(|e| ClarityError::Sync(format!("listing the bucket failed: {}", e)))?;
            for item in xml.split("<Contents>").skip(1) {
                if let (Some(key), Some(etag)) = (xml_tag(item, "Key"), xml_tag(item, "ETag")) {
                    objects.insert(key, etag);
                }
            }
            token = xml_tag(&xml, "NextContinuationToken");
            if xml_tag(&xml, "IsTruncated").as_deref() != Some("true") || token.is_none() {
                return Ok(objects);
            }
        }
    }

    fn get(&self, key: &str) -> Result<(Vec<u8>, String)> {
        let response = self.request("GET", Some(key), &[], b"")?;
        let etag = response.header("ETag").unwrap_or_default().to_string();
        let mut bytes = Vec::new();
        response.into_reader().read_to_end(&mut bytes)
            .map_err(|e| ClarityError::Sync(format!("GET {} failed: {}", key, e)))?;
        Ok((bytes, etag))
    }

    fn put(&self, key: &str, bytes: &[u8]) -> Result<String> {
        Ok(self.request("PUT", Some(key), &[], bytes)?.header("ETag").unwrap_or_default().to_string())
    }
}

enum Step {
    Upload,
    Download,
    DeleteRemote,
    DeleteLocal,
    Conflict(Vec<u8>),
}

fn load_state(vault: &str) -> Result<State> {
    let value = vault::read_json(vault, "sync-state.json")?;
    let records = value.as_object().into_iter().flatten();
    Ok(records
        .map(|(path, r)| (path.clone(), (r["hash"].as_str().unwrap_or_default().into(), r["etag"].as_str().unwrap_or_default().into())))
        .collect())
}

fn save_state(vault: &str, state: &State) -> Result<()> {
    let records: serde_json::Map<String, Value> =
        state.iter().map(|(path, (hash, etag))| (path.clone(), json!({ "hash": hash, "etag": etag }))).collect();
    vault::write_json(vault, "sync-state.json", &Value::Object(records))
}

/// Works out each path's step; with `apply` it takes them and writes the new record, else it
/// stops at the first step and changes neither side. Returns whether any step was due.
fn run(vault: &str, apply: bool, report: &mut SyncReport) -> Result<bool> {
    let bucket = Bucket::open(vault)?;
    let mut local = BTreeMap::new();
    for path in vault::list_files(vault)? {
        if !DEVICE_FILES.contains(&path.as_str()) {
            let hash = sha256_hex(&vault::read_file(vault, &path)?);
            local.insert(path, hash);
        }
    }
    let remote = bucket.list()?;
    let last = load_state(vault)?;
    let mut state = State::new();
    let mut due = false;
    let paths: BTreeSet<&String> = local.keys().chain(remote.keys()).chain(last.keys()).collect();
    for path in paths {
        let (here, there, record) = (local.get(path), remote.get(path), last.get(path));
        let local_changed = here != record.map(|r| &r.0);
        let remote_changed = there != record.map(|r| &r.1);
        let step = match (here, there) {
            (None, None) => continue,
            _ if !local_changed && !remote_changed => {
                state.insert(path.clone(), record.unwrap().clone());
                continue;
            }
            // A side that changed wins over a delete on the other.
            (Some(_), None) if local_changed => Step::Upload,
            (Some(_), None) => Step::DeleteLocal,
            (None, Some(_)) if remote_changed => Step::Download,
            (None, Some(_)) => Step::DeleteRemote,
            (Some(_), Some(_)) if !remote_changed => Step::Upload,
            (Some(_), Some(_)) if !local_changed => Step::Download,
            // Changed on both sides, or on both with no record: the same content is no conflict.
            (Some(hash), Some(_)) => {
                let (bytes, etag) = bucket.get(path)?;
                if sha256_hex(&bytes) == *hash {
                    state.insert(path.clone(), (hash.clone(), etag));
                    continue;
                }
                Step::Conflict(bytes)
            }
        };
        due = true;
        if !apply {
            return Ok(true);
        }
        match step {
            Step::Upload => {
                let bytes = vault::read_file(vault, path)?;
                state.insert(path.clone(), (sha256_hex(&bytes), bucket.put(path, &bytes)?));
                report.uploaded += 1;
            }
            Step::Download => {
                let (bytes, etag) = bucket.get(path)?;
                vault::write_file(vault, path, &bytes)?;
                state.insert(path.clone(), (sha256_hex(&bytes), etag));
                report.downloaded += 1;
            }
            Step::DeleteRemote => {
                bucket.request("DELETE", Some(path), &[], b"")?;
                report.deleted_remote += 1;
            }
            Step::DeleteLocal => {
                vault::delete_file(vault, path)?;
                report.deleted_local += 1;
            }
            Step::Conflict(remote_bytes) => {
                // The local file stays and goes up; the remote version is kept beside it.
                vault::write_file(vault, &format!("{}.conflict", path), &remote_bytes)?;
                let bytes = vault::read_file(vault, path)?;
                state.insert(path.clone(), (sha256_hex(&bytes), bucket.put(path, &bytes)?));
                report.conflicts.push(path.clone());
            }
        }
    }
    if apply {
        save_state(vault, &state)?;
    }
    Ok(due)
}

pub fn check_for_changes(vault: &str) -> Result<bool> {
    run(vault, false, &mut SyncReport::default())
}

pub fn sync_now(vault: &str) -> Result<SyncReport> {
    let mut report = SyncReport::default();
    run(vault, true, &mut report)?;
    Ok(report)
}
