/*
 * Yerine gecen: Windows'un kernel32.dll'i degil, Linux'ta SignaturePolicy'nin cagirdigi dort
 * fonksiyonu yapan sade bir paylasimli kutuphane. Derleme bunu target/stubs/kernel32.dll
 * adiyla uretir; JVM onu LD_LIBRARY_PATH uzerinden bulur.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <iconv.h>
#include <link.h>
#include <stdint.h>
#include <string.h>
#include <strings.h>

#define POLICIES 32

static int policies[POLICIES];

/* UTF-16LE yolu UTF-8'e cevirip dlopen ile yukler; yuklenemezse NULL. */
void *LoadLibraryExW(const uint16_t *path, void *reserved, int flags) {
    size_t length = 0;
    while (path[length]) {
        length++;
    }
    char *in = (char *) path, utf8[4 * length + 1], *out = utf8;
    size_t left = 2 * length, room = 4 * length;
    iconv_t utf16 = iconv_open("UTF-8", "UTF-16LE");
    size_t converted = iconv(utf16, &in, &left, &out, &room);
    iconv_close(utf16);
    if (converted == (size_t) -1) {
        return NULL;
    }
    *out = 0;
    return dlopen(utf8, RTLD_NOW);
}

struct search {
    const char *name;
    void *base;
};

static int match(struct dl_phdr_info *info, size_t size, void *data) {
    struct search *search = data;
    const char *slash = strrchr(info->dlpi_name, '/');
    if (strcasecmp(slash ? slash + 1 : info->dlpi_name, search->name) == 0) {
        search->base = (void *) info->dlpi_addr;
        return 1;
    }
    return 0;
}

/* Bu dosya adinda bir kutuphane surecte zaten yukluyse NULL olmayan deger; hicbir sey yuklemez. */
void *GetModuleHandleA(const char *name) {
    struct search search = {name, NULL};
    dl_iterate_phdr(match, &search);
    return search.base;
}

/* Saklanabilen bir politika mi: bilinen aralikta, tek bir int buyuklugunde. */
static int storable(int policy, const void *buffer, size_t size) {
    return policy >= 0 && policy < POLICIES && size == sizeof(int) && buffer != NULL;
}

int SetProcessMitigationPolicy(int policy, const void *buffer, size_t size) {
    if (!storable(policy, buffer, size)) {
        return 0;
    }
    memcpy(&policies[policy], buffer, size);
    return 1;
}

/* Yalnizca bu surec (-1 sahte tanitici) icin saklanan degeri geri yazar. */
int GetProcessMitigationPolicy(intptr_t process, int policy, void *buffer, size_t size) {
    if (process != -1 || !storable(policy, buffer, size)) {
        return 0;
    }
    memcpy(buffer, &policies[policy], size);
    return 1;
}
