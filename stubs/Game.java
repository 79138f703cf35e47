/*
 * Yerine gecen: oyunun kendisi degil, onun ana sinifinin sade bir yerine geceni. Oyunun calisma
 * modullerini yukledigi gibi argumanlarda adi gecen native kutuphaneleri yukler, politika
 * is parcacigi bitsin diye birkac saniye acik kalir, bunu bir satirla soyler ve biter.
 */
public final class Game {
    public static void main(String[] args) throws InterruptedException {
        for (String library : args) {
            System.load(library);
        }
        Thread.sleep(3000);
        System.out.println("Oyun (yerine geçen) çalıştı, yüklenen modül: " + args.length);
    }
}
