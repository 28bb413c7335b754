//! The native library behind com.zenrozo.uniffi: the C functions that UniffiLib.kt and
//! IntegrityCheckingUniffiLib.kt declare, written by hand in UniFFI's calling convention, over the
//! vault (vault.rs) and its R2 sync (sync.rs).
mod sync;
mod vault;

use std::panic::{catch_unwind, AssertUnwindSafe};

#[derive(Debug)]
pub enum ClarityError {
    NotUnlocked,
    WrongPassphrase,
    Io(String),
    Sync(String),
}

impl From<std::io::Error> for ClarityError {
    fn from(e: std::io::Error) -> Self {
        ClarityError::Io(e.to_string())
    }
}

pub type Result<T> = std::result::Result<T, ClarityError>;

/// A byte buffer whose memory Rust owns; it crosses the FFI by value.
#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> Self {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            return Vec::new();
        }
        unsafe { Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize) }
    }
}

impl Default for RustBuffer {
    fn default() -> Self {
        RustBuffer::from_vec(Vec::new())
    }
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

// Values inside a buffer: big-endian, a string or byte array as an i32 length then its bytes.
fn put_bytes(out: &mut Vec<u8>, bytes: &[u8]) {
    out.extend_from_slice(&(bytes.len() as i32).to_be_bytes());
    out.extend_from_slice(bytes);
}

/// A sequence of strings: an i32 count, then each string.
fn put_strings(out: &mut Vec<u8>, strings: &[String]) {
    out.extend_from_slice(&(strings.len() as i32).to_be_bytes());
    for s in strings {
        put_bytes(out, s.as_bytes());
    }
}

fn read_bytes(buf: &mut &[u8]) -> Vec<u8> {
    let len = i32::from_be_bytes([buf[0], buf[1], buf[2], buf[3]]) as usize;
    let bytes = buf[4..4 + len].to_vec();
    *buf = &buf[4 + len..];
    bytes
}

fn read_string(buf: &mut &[u8]) -> String {
    String::from_utf8_lossy(&read_bytes(buf)).into_owned()
}

/// A string passed on its own is a buffer of just its UTF-8 bytes.
fn string(buf: RustBuffer) -> String {
    String::from_utf8_lossy(&buf.into_vec()).into_owned()
}

impl ClarityError {
    fn lower(&self) -> Vec<u8> {
        let mut out = Vec::new();
        let (variant, msg) = match self {
            ClarityError::NotUnlocked => (1, None),
            ClarityError::WrongPassphrase => (2, None),
            ClarityError::Io(m) => (3, Some(m)),
            ClarityError::Sync(m) => (4, Some(m)),
        };
        out.extend_from_slice(&(variant as i32).to_be_bytes());
        if let Some(m) = msg {
            put_bytes(&mut out, m.as_bytes());
        }
        out
    }
}

/// Code 1 carries a ClarityError, code 2 a panic's message.
fn finish<T: Default>(status: &mut RustCallStatus, outcome: std::thread::Result<Result<T>>) -> T {
    let (code, buf) = match outcome {
        Ok(Ok(value)) => return value,
        Ok(Err(e)) => (1, e.lower()),
        Err(panic) => {
            let msg = panic.downcast_ref::<&str>().map(|s| s.to_string())
                .or_else(|| panic.downcast_ref::<String>().cloned())
                .unwrap_or_default();
            (2, msg.into_bytes())
        }
    };
    status.code = code;
    status.error_buf = RustBuffer::from_vec(buf);
    T::default()
}

fn call<T: Default>(status: &mut RustCallStatus, f: impl FnOnce() -> Result<T>) -> T {
    finish(status, catch_unwind(AssertUnwindSafe(f)))
}

#[no_mangle]
pub extern "C" fn ffi_clarityos_mobile_bridge_uniffi_contract_version() -> u32 {
    29
}

macro_rules! checksums {
    ($($name:ident = $value:expr;)*) => {
        $(#[no_mangle] pub extern "C" fn $name() -> u16 { $value })*
    };
}

checksums! {
    uniffi_clarityos_mobile_bridge_checksum_func_check_for_changes = 49746;
    uniffi_clarityos_mobile_bridge_checksum_func_delete_file = 54864;
    uniffi_clarityos_mobile_bridge_checksum_func_is_unlocked = 56663;
    uniffi_clarityos_mobile_bridge_checksum_func_list_files = 34796;
    uniffi_clarityos_mobile_bridge_checksum_func_lock = 54568;
    uniffi_clarityos_mobile_bridge_checksum_func_read_file = 27707;
    uniffi_clarityos_mobile_bridge_checksum_func_save_sync_config = 12303;
    uniffi_clarityos_mobile_bridge_checksum_func_sync_now = 46080;
    uniffi_clarityos_mobile_bridge_checksum_func_unlock = 16199;
    uniffi_clarityos_mobile_bridge_checksum_func_unlock_with_key = 59885;
    uniffi_clarityos_mobile_bridge_checksum_func_write_file = 19728;
}

#[no_mangle]
pub extern "C" fn ffi_clarityos_mobile_bridge_rustbuffer_alloc(size: i64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || Ok(RustBuffer::from_vec(vec![0; size as usize])))
}

#[no_mangle]
pub extern "C" fn ffi_clarityos_mobile_bridge_rustbuffer_from_bytes(bytes: ForeignBytes, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let slice = unsafe { std::slice::from_raw_parts(bytes.data, bytes.len as usize) };
        Ok(RustBuffer::from_vec(slice.to_vec()))
    })
}

#[no_mangle]
pub extern "C" fn ffi_clarityos_mobile_bridge_rustbuffer_free(buf: RustBuffer, status: &mut RustCallStatus) {
    call(status, || Ok(drop(buf.into_vec())))
}

#[no_mangle]
pub extern "C" fn ffi_clarityos_mobile_bridge_rustbuffer_reserve(buf: RustBuffer, additional: i64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, || {
        let mut v = buf.into_vec();
        v.reserve(additional as usize);
        Ok(RustBuffer::from_vec(v))
    })
}

// An async call is a future handle: poll does the work and reports READY (0) to the callback,
// complete hands back the result, free releases the handle.
type Work<T> = Box<dyn FnOnce() -> Result<T>>;

struct RustFuture<T> {
    work: Option<Work<T>>,
    outcome: Option<std::thread::Result<Result<T>>>,
}

impl<T> RustFuture<T> {
    fn start(work: impl FnOnce() -> Result<T> + 'static) -> u64 {
        Box::into_raw(Box::new(RustFuture { work: Some(Box::new(work) as Work<T>), outcome: None })) as u64
    }

    fn run(&mut self) {
        if let Some(work) = self.work.take() {
            self.outcome = Some(catch_unwind(AssertUnwindSafe(work)));
        }
    }
}

macro_rules! future_fns {
    ($t:ty, $poll:ident, $complete:ident, $free:ident) => {
        #[no_mangle]
        pub unsafe extern "C" fn $poll(handle: u64, callback: extern "C" fn(u64, i8), data: u64) {
            (*(handle as *mut RustFuture<$t>)).run();
            callback(data, 0);
        }

        #[no_mangle]
        pub unsafe extern "C" fn $complete(handle: u64, status: &mut RustCallStatus) -> $t {
            let future = &mut *(handle as *mut RustFuture<$t>);
            future.run();
            let outcome = future.outcome.take().unwrap_or(Ok(Err(ClarityError::Io("future already completed".into()))));
            finish(status, outcome)
        }

        #[no_mangle]
        pub unsafe extern "C" fn $free(handle: u64) {
            drop(Box::from_raw(handle as *mut RustFuture<$t>));
        }
    };
}

future_fns!((), ffi_clarityos_mobile_bridge_rust_future_poll_void,
    ffi_clarityos_mobile_bridge_rust_future_complete_void, ffi_clarityos_mobile_bridge_rust_future_free_void);
future_fns!(i8, ffi_clarityos_mobile_bridge_rust_future_poll_i8,
    ffi_clarityos_mobile_bridge_rust_future_complete_i8, ffi_clarityos_mobile_bridge_rust_future_free_i8);
future_fns!(RustBuffer, ffi_clarityos_mobile_bridge_rust_future_poll_rust_buffer,
    ffi_clarityos_mobile_bridge_rust_future_complete_rust_buffer, ffi_clarityos_mobile_bridge_rust_future_free_rust_buffer);

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_unlock(vault_path: RustBuffer, passphrase: RustBuffer) -> u64 {
    let (vault_path, passphrase) = (string(vault_path), string(passphrase));
    RustFuture::start(move || vault::unlock(&vault_path, &passphrase))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_unlock_with_key(master_key_hex: RustBuffer, status: &mut RustCallStatus) {
    let master_key_hex = string(master_key_hex);
    call(status, || vault::unlock_with_key(&master_key_hex))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_lock(status: &mut RustCallStatus) {
    call(status, || Ok(vault::lock()))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_is_unlocked(status: &mut RustCallStatus) -> i8 {
    call(status, || Ok(vault::is_unlocked() as i8))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_save_sync_config(vault_path: RustBuffer, config: RustBuffer, status: &mut RustCallStatus) {
    let vault_path = string(vault_path);
    let config = config.into_vec();
    call(status, || {
        let mut buf = config.as_slice();
        let config = vault::R2Config {
            bucket: read_string(&mut buf),
            account_id: read_string(&mut buf),
            access_key_id: read_string(&mut buf),
            secret_key: read_string(&mut buf),
        };
        vault::save_sync_config(&vault_path, &config)
    })
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_check_for_changes(vault_path: RustBuffer) -> u64 {
    let vault_path = string(vault_path);
    RustFuture::start(move || Ok(sync::check_for_changes(&vault_path)? as i8))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_sync_now(vault_path: RustBuffer) -> u64 {
    let vault_path = string(vault_path);
    RustFuture::start(move || {
        let report = sync::sync_now(&vault_path)?;
        let mut out = Vec::new();
        out.extend_from_slice(&report.uploaded.to_be_bytes());
        out.extend_from_slice(&report.downloaded.to_be_bytes());
        put_strings(&mut out, &report.conflicts);
        out.extend_from_slice(&report.deleted_local.to_be_bytes());
        out.extend_from_slice(&report.deleted_remote.to_be_bytes());
        Ok(RustBuffer::from_vec(out))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_read_file(vault_path: RustBuffer, rel_path: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    let (vault_path, rel_path) = (string(vault_path), string(rel_path));
    call(status, || {
        let mut out = Vec::new();
        put_bytes(&mut out, &vault::read_file(&vault_path, &rel_path)?);
        Ok(RustBuffer::from_vec(out))
    })
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_write_file(vault_path: RustBuffer, rel_path: RustBuffer, data: RustBuffer, status: &mut RustCallStatus) {
    let (vault_path, rel_path, data) = (string(vault_path), string(rel_path), data.into_vec());
    call(status, || vault::write_file(&vault_path, &rel_path, &read_bytes(&mut data.as_slice())))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_delete_file(vault_path: RustBuffer, rel_path: RustBuffer, status: &mut RustCallStatus) {
    let (vault_path, rel_path) = (string(vault_path), string(rel_path));
    call(status, || vault::delete_file(&vault_path, &rel_path))
}

#[no_mangle]
pub extern "C" fn uniffi_clarityos_mobile_bridge_fn_func_list_files(vault_path: RustBuffer, status: &mut RustCallStatus) -> RustBuffer {
    let vault_path = string(vault_path);
    call(status, || {
        let mut out = Vec::new();
        put_strings(&mut out, &vault::list_files(&vault_path)?);
        Ok(RustBuffer::from_vec(out))
    })
}
