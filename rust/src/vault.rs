//! The vault's master key, its saved R2 settings and its files.
//!
//! `.clarity/sync.key` holds the salt and a check value of the key derived from the passphrase,
//! and the R2 settings sealed with that key (AES-256-GCM).
use crate::{ClarityError, Result};
use ring::rand::{SecureRandom, SystemRandom};
use ring::{aead, hmac, pbkdf2};
use serde_json::{json, Value};
use std::fs;
use std::num::NonZeroU32;
use std::path::{Component, Path, PathBuf};
use std::sync::Mutex;

static MASTER_KEY: Mutex<Option<[u8; 32]>> = Mutex::new(None);

const PBKDF2_ROUNDS: u32 = 100_000;

/// The device files that ClarityModule's scans leave out, and sync too.
pub const DEVICE_FILES: [&str; 4] = [
    ".clarity/sync-state.json",
    ".clarity/device-id",
    ".clarity/sync.key",
    ".clarity/session-queue.json",
];

pub struct R2Config {
    pub bucket: String,
    pub account_id: String,
    pub access_key_id: String,
    pub secret_key: String,
}

fn random<const N: usize>() -> Result<[u8; N]> {
    let mut bytes = [0u8; N];
    SystemRandom::new().fill(&mut bytes).map_err(|_| ClarityError::Io("no random source".into()))?;
    Ok(bytes)
}

/// Reads a JSON file of the vault's `.clarity` folder; a missing file reads as null.
pub fn read_json(vault: &str, name: &str) -> Result<Value> {
    match fs::read(Path::new(vault).join(".clarity").join(name)) {
        Ok(bytes) => serde_json::from_slice(&bytes).map_err(|e| ClarityError::Io(format!("{}: {}", name, e))),
        Err(e) if e.kind() == std::io::ErrorKind::NotFound => Ok(Value::Null),
        Err(e) => Err(e.into()),
    }
}

pub fn write_json(vault: &str, name: &str, value: &Value) -> Result<()> {
    let dir = Path::new(vault).join(".clarity");
    fs::create_dir_all(&dir)?;
    Ok(fs::write(dir.join(name), value.to_string())?)
}

fn check_value(key: &[u8; 32]) -> String {
    hex::encode(hmac::sign(&hmac::Key::new(hmac::HMAC_SHA256, key), b"clarity vault key check"))
}

/// The first unlock of a vault keeps a new salt and the key's check value; later ones must match.
pub fn unlock(vault: &str, passphrase: &str) -> Result<()> {
    let mut file = read_json(vault, "sync.key")?;
    let salt = match file["salt"].as_str() {
        Some(salt) => hex::decode(salt).map_err(|e| ClarityError::Io(format!("sync.key: {}", e)))?,
        None => random::<16>()?.to_vec(),
    };
    let mut key = [0u8; 32];
    let rounds = NonZeroU32::new(PBKDF2_ROUNDS).unwrap();
    pbkdf2::derive(pbkdf2::PBKDF2_HMAC_SHA256, rounds, &salt, passphrase.as_bytes(), &mut key);
    match file["check"].as_str() {
        Some(check) if check != check_value(&key) => return Err(ClarityError::WrongPassphrase),
        Some(_) => {}
        None => {
            file["salt"] = json!(hex::encode(&salt));
            file["check"] = json!(check_value(&key));
            write_json(vault, "sync.key", &file)?;
        }
    }
    *MASTER_KEY.lock().unwrap() = Some(key);
    Ok(())
}

pub fn unlock_with_key(master_key_hex: &str) -> Result<()> {
    let key = hex::decode(master_key_hex).ok().and_then(|k| <[u8; 32]>::try_from(k).ok());
    *MASTER_KEY.lock().unwrap() = Some(key.ok_or(ClarityError::WrongPassphrase)?);
    Ok(())
}

pub fn lock() {
    *MASTER_KEY.lock().unwrap() = None;
}

pub fn is_unlocked() -> bool {
    MASTER_KEY.lock().unwrap().is_some()
}

fn sealing_key() -> Result<aead::LessSafeKey> {
    let key = MASTER_KEY.lock().unwrap().ok_or(ClarityError::NotUnlocked)?;
    Ok(aead::LessSafeKey::new(aead::UnboundKey::new(&aead::AES_256_GCM, &key).unwrap()))
}

pub fn save_sync_config(vault: &str, config: &R2Config) -> Result<()> {
    let key = sealing_key()?;
    let nonce = random::<12>()?;
    let mut sealed = json!({
        "bucket": config.bucket,
        "accountId": config.account_id,
        "accessKeyId": config.access_key_id,
        "secretKey": config.secret_key,
    })
    .to_string()
    .into_bytes();
    key.seal_in_place_append_tag(aead::Nonce::assume_unique_for_key(nonce), aead::Aad::empty(), &mut sealed)
        .map_err(|_| ClarityError::Io("cannot seal sync settings".into()))?;
    let mut file = read_json(vault, "sync.key")?;
    file["config"] = json!(hex::encode([&nonce[..], &sealed].concat()));
    write_json(vault, "sync.key", &file)
}

/// The saved settings; another key than the one that sealed them fails with WrongPassphrase.
pub fn load_sync_config(vault: &str) -> Result<R2Config> {
    let key = sealing_key()?;
    let file = read_json(vault, "sync.key")?;
    let sealed = file["config"].as_str().ok_or_else(|| ClarityError::Sync("no sync settings saved for this vault".into()))?;
    let mut sealed = hex::decode(sealed).map_err(|_| ClarityError::WrongPassphrase)?;
    if sealed.len() < 12 {
        return Err(ClarityError::WrongPassphrase);
    }
    let nonce = aead::Nonce::try_assume_unique_for_key(&sealed[..12]).unwrap();
    let plain = key.open_within(nonce, aead::Aad::empty(), &mut sealed, 12..).map_err(|_| ClarityError::WrongPassphrase)?;
    let v: Value = serde_json::from_slice(plain).map_err(|_| ClarityError::WrongPassphrase)?;
    let field = |name: &str| v[name].as_str().unwrap_or_default().to_string();
    Ok(R2Config {
        bucket: field("bucket"),
        account_id: field("accountId"),
        access_key_id: field("accessKeyId"),
        secret_key: field("secretKey"),
    })
}

/// The vault file at relPath; a path that leaves the vault fails.
fn vault_file(vault: &str, rel_path: &str) -> Result<PathBuf> {
    let rel = Path::new(rel_path);
    if rel_path.is_empty() || rel.components().any(|c| !matches!(c, Component::Normal(_) | Component::CurDir)) {
        return Err(ClarityError::Io(format!("path outside vault: {}", rel_path)));
    }
    Ok(Path::new(vault).join(rel))
}

pub fn read_file(vault: &str, rel_path: &str) -> Result<Vec<u8>> {
    Ok(fs::read(vault_file(vault, rel_path)?)?)
}

pub fn write_file(vault: &str, rel_path: &str, data: &[u8]) -> Result<()> {
    let file = vault_file(vault, rel_path)?;
    if let Some(parent) = file.parent() {
        fs::create_dir_all(parent)?;
    }
    Ok(fs::write(file, data)?)
}

pub fn delete_file(vault: &str, rel_path: &str) -> Result<()> {
    Ok(fs::remove_file(vault_file(vault, rel_path)?)?)
}

/// Every file of the vault as a relative path with "/", sorted.
pub fn list_files(vault: &str) -> Result<Vec<String>> {
    fn walk(dir: &Path, prefix: &str, out: &mut Vec<String>) -> Result<()> {
        for entry in fs::read_dir(dir)? {
            let entry = entry?;
            let name = entry.file_name().to_string_lossy().into_owned();
            let rel = if prefix.is_empty() { name } else { format!("{}/{}", prefix, name) };
            if entry.file_type()?.is_dir() {
                walk(&entry.path(), &rel, out)?;
            } else {
                out.push(rel);
            }
        }
        Ok(())
    }
    let mut out = Vec::new();
    walk(Path::new(vault), "", &mut out)?;
    out.sort();
    Ok(out)
}
